// Plain stand-in for the IDE platform host: the stand-in has one thread model, the EDT, so read and
// write-intent read actions run their block at once; EDT work goes to the Swing EDT.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

fun <T> writeIntentReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()

val Dispatchers.EDT: CoroutineContext get() = Main

object WriteIntentReadAction {
  @JvmStatic
  fun <T> run(action: () -> T): T = action()
}

/** The stand-in shows no modal dialogs, so a modality adds nothing to a coroutine's context. */
class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

fun ModalityState.asContextElement(): CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
