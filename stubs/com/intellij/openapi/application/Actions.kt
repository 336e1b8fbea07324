// Plain stand-in for the IDE platform host: the stand-in has one thread model, the EDT, so read and
// write-intent read actions run their block at once; EDT work goes to the Swing EDT.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

fun <T> writeIntentReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

val Dispatchers.EDT: CoroutineContext get() = Main
