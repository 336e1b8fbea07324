// Plain stand-in for the IDE platform host: the handler of a running process (no process is run).
package com.intellij.execution.process

abstract class ProcessHandler
