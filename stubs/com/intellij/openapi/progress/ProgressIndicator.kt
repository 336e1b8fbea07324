// Plain stand-in for the IDE platform host: the progress of a background search.
package com.intellij.openapi.progress

interface ProgressIndicator
