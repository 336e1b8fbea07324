// Plain stand-in for the IDE platform host: the time stamp sent with requests.
package com.intellij.remoteDev.tracing

fun getCurrentTime(): Long = System.currentTimeMillis()
