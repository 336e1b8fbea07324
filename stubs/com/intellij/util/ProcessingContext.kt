// Plain stand-in for the IDE platform host: what the conditions of one match share; no condition
// here shares anything.
package com.intellij.util

class ProcessingContext
