// Plain stand-in for the IDE platform host: the event queue; it keeps its dispatchers and hands
// each event it dispatches to them.
package com.intellij.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.AWTEvent
import java.util.concurrent.CopyOnWriteArrayList

class IdeEventQueue private constructor() {
  /** Sees an event before the queue dispatches it; true consumes it. */
  fun interface EventDispatcher {
    fun dispatch(e: AWTEvent): Boolean
  }

  companion object {
    private val instance = IdeEventQueue()

    @JvmStatic
    fun getInstance(): IdeEventQueue = instance
  }

  private val dispatchers = CopyOnWriteArrayList<EventDispatcher>()

  fun addDispatcher(dispatcher: EventDispatcher, parent: Disposable) {
    dispatchers.add(dispatcher)
    Disposer.register(parent) { dispatchers.remove(dispatcher) }
  }

  /** With no window, an event the user caused; the dispatchers see it in order until one consumes it. */
  fun dispatchEvent(e: AWTEvent) {
    dispatchers.any { it.dispatch(e) }
  }
}
