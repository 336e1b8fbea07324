/*
 * Turns a double tap of Ctrl in one editor into a push-to-hint mode that stays on while the second
 * press is held. dispatch filters key events by focus and setting, then passes Ctrl events to
 * handleControl, a state machine over the pressed and released counters and the last event time.
 * Other keys, lost focus and slow taps all go back to idle through resetState.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.util.reactive.Property

import java.awt.AWTEvent
import java.awt.event.KeyEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class MyPushToHintDispatcher(
  editor: EditorImpl,
  val logger: Logger,
  private val settingsHost: PushToHintSettingsHost,
) : IdeEventQueue.EventDispatcher {
  private val controlKeyCode = KeyEvent.VK_CONTROL
  /**
   * 0 is idle, 1 means the first Ctrl press was seen, and 2 means the second press turned the mode
   * on.
   */
  private val ourPressed = AtomicInteger(0)
  private val ourReleased = AtomicInteger(0)
  private val ourOtherKeyWasPressed = AtomicBoolean(false)
  /**
   * Holds the time of the latest step in the tap sequence, or of the last non-Ctrl key.
   */
  private val ourLastTimePressed = AtomicLong(0L)
  val pushToHintActivated: Property<Boolean> = Property(false)

  /**
   * Starts false, so key events are ignored until the listener sees this editor gain focus.
   */
  var hasFocus: Boolean = false

  /**
   * Losing focus clears activation and the tap state. dispatch ignores keys while unfocused, so the
   * Ctrl release would otherwise never reset them.
   */
  val focusListener: FocusChangeListener = object : FocusChangeListener {
    override fun focusLost(e: Editor) {
      if (e == editor) {
        hasFocus = false
        if (pushToHintActivated.value) {
          logger.trace("Editor lost focus, disabling push-to-hint")
          resetState()
        }
      }
    }

    override fun focusGained(e: Editor) {
      if (e == editor) {
        hasFocus = true
      }
    }
  }

  init {
    editor.addFocusListener(focusListener)
  }

  override fun dispatch(e: AWTEvent): Boolean {
    if (e !is KeyEvent) {
      return false
    }

    if (!hasFocus) {
      return false
    }
    if (!settingsHost.isEnabled()) {
      return false
    }

    val code = e.keyCode
    return if (code == controlKeyCode) {
      if (ourOtherKeyWasPressed.get()) {
        // A Ctrl event within 100 ms of another key is taken as part of a shortcut, so it resets
        // the state instead of starting a tap.
        if (e.`when` - ourLastTimePressed.get() < 100) {
          withLog(e) { resetState() }
          return false
        } else {
          ourOtherKeyWasPressed.set(false)
        }

      }
      handleControl(e)
    } else {
      // Logs only when a tap sequence was in progress, for example when a key is typed while the
      // mode is on.
      if (ourPressed.get() != 0) {
        withLog(e) { resetState() }
      } else {
        resetState()
      }
      // Recorded after the reset, which clears the time, so a Ctrl press within 100 ms is ignored.
      ourLastTimePressed.set(e.`when`)
      ourOtherKeyWasPressed.set(true)
      when (code) {
        // Zeroing the time means a Ctrl press right after Esc or Tab is not suppressed by the 100
        // ms window.
        KeyEvent.VK_ESCAPE, KeyEvent.VK_TAB -> ourLastTimePressed.set(0)
      }
      false
    }
  }

  private fun handleControl(event: KeyEvent): Boolean {
    // For example, a first press at 0, a release at 120 and a second press at 500 gives 500 - 120
    // = 380 > 300, so the press starts a new sequence.
    if (ourPressed.get() == 1 && event.`when` - ourLastTimePressed.get() > 300) {
      resetState()
    }

    if (event.id == KeyEvent.KEY_PRESSED) {
      if (ourPressed.get() == 0) {
        withLog(event) {
          resetState()
          ourPressed.set(1)
          ourLastTimePressed.set(event.`when`)
        }
        return false
      } else if (ourPressed.get() == 1 && ourReleased.get() == 1) {
        withLog(event) {
          ourPressed.set(2) // ctrl was pressed, released and pressed again
          ourLastTimePressed.set(event.`when`)
          pushToHintActivated.set(true)
        }
        return true
      }
    } else if (event.id == KeyEvent.KEY_RELEASED) {
      if (ourPressed.get() == 1 && ourReleased.get() == 0) {
        withLog(event) {
          ourReleased.set(1)
          ourLastTimePressed.set(event.`when`)
        }
        return false
      } else if (ourPressed.get() == 2 && ourReleased.get() == 1) {
        withLog(event) {
          resetState()
        }
        return true
      }
    }

    // Auto-repeated presses while the mode is on reach this line and are marked as handled.
    return ourPressed.get() == 2 && ourReleased.get() == 1
  }

  private fun withLog(e: KeyEvent, f: () -> Unit) {
    f()
    logger.trace(
      "State changed after $e:\n" +
      "pressed = ${ourPressed.get()}, " +
      "released = ${ourReleased.get()}, " +
      "otherKeyWasPressed = ${ourOtherKeyWasPressed.get()}, " +
      "pushToHintActivated = ${pushToHintActivated.value}",
    )
  }

  /**
   * Leaves the other-key flag set, so dispatch still applies the 100 ms check after a reset.
   */
  private fun resetState() {
    ourPressed.set(0)
    ourReleased.set(0)
    ourLastTimePressed.set(0)
    pushToHintActivated.set(false)
  }
}
