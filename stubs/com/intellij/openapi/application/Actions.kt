// Plain stand-in for the IDE platform host: the stand-in has one thread model, the EDT, so a
// write-intent read action runs its block at once.
package com.intellij.openapi.application

fun <T> writeIntentReadAction(action: () -> T): T = action()
