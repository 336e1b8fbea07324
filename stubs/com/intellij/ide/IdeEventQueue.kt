// Plain stand-in for the IDE platform host: the event queue; only its dispatchers' interface.
package com.intellij.ide

import java.awt.AWTEvent

class IdeEventQueue private constructor() {
  /** Sees an event before the queue dispatches it; true consumes it. */
  fun interface EventDispatcher {
    fun dispatch(e: AWTEvent): Boolean
  }
}
