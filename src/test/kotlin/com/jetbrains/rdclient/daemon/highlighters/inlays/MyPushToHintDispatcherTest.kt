/*
 * Checks the push-to-hint dispatcher attached to an editor that is bound to a backend text
 * control. Key events go through the host's IdeEventQueue, and a dispatcher added there records
 * every event that gets past. An event therefore counts as consumed when it never reaches the
 * passed list. A Ctrl press, release and press in quick steps turns activation on, and the final
 * press is consumed. Releasing Ctrl turns activation off. Slow steps, another key in between, lost
 * focus, disabled settings or a closed text control prevent activation.
 */
package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.editors.PUSH_TO_HINT_DISPATCHER
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.awt.AWTEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.KeyEvent.KEY_RELEASED
import java.awt.event.KeyEvent.VK_CONTROL
import javax.swing.JPanel

class MyPushToHintDispatcherTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val id = onEdt { connection.openProject("p"); backend.openTextControl(RdProjectId("p"), backend.openDocument(1, "")) }
  private val editor = FrontendTextControlHost.getInstance(connection.session).getEditor(id) as EditorImpl
  private val settings = service<PushToHintSettingsHost>()
  private val source = JPanel()
  private val passed = ArrayList<AWTEvent>()
  private val disposable = Disposer.newDisposable()

  init {
    // What the queue's later dispatchers see was not consumed.
    IdeEventQueue.getInstance().addDispatcher({ passed.add(it); false }, disposable)
    // The dispatcher reacts only while the editor has focus, which the second test checks by
    // unfocusing it.
    editor.setFocused(true)
  }

  @AfterEach
  fun close() {
    Disposer.dispose(disposable)
    connection.close()
  }

  /** Dispatches a key event of [time] ms through the host's event queue; true if the editor's dispatcher consumes it. */
  private fun key(id: Int, time: Long, code: Int = VK_CONTROL) =
    KeyEvent(source, id, time, 0, code, KeyEvent.CHAR_UNDEFINED).let { onEdt { IdeEventQueue.getInstance().dispatchEvent(it) }; it !in passed }

  /**
   * Times are event timestamps, not real waits. With the default 100 ms step, the presses are at 0
   * and 200 and the release at 100.
   */
  private fun doubleTap(time: Long, step: Long = 100) = listOf(key(KEY_PRESSED, time), key(KEY_RELEASED, time + step), key(KEY_PRESSED, time + 2 * step))

  private val active get() = editor.getUserData(PUSH_TO_HINT_DISPATCHER)!!.pushToHintActivated.value

  @Test
  fun `a quick Ctrl double tap is consumed and activates until Ctrl is released, while the editor is bound`() {
    assertEquals(listOf(false, false, true), doubleTap(0))
    // While activation is on, a further Ctrl press at 250 is consumed as well.
    assertEquals(listOf(true, true), listOf(active, key(KEY_PRESSED, 250)))
    assertEquals(listOf(true, false), listOf(key(KEY_RELEASED, 900), active))
    onEdt { backend.closeTextControl(id) }
    // After the text control closes, the same double tap passes through unconsumed.
    assertEquals(listOf(false, false, false), doubleTap(2000))
  }

  @Test
  fun `a slow step, another key, focus loss or disabled settings do not activate, a double tap after refocus does`() {
    // Steps of 400 ms are too slow to count as a double tap.
    doubleTap(0, step = 400)
    assertFalse(active)
    key(KEY_PRESSED, 1000)
    key(KEY_RELEASED, 1100)
    // The A press between the release and the next Ctrl press breaks the sequence.
    key(KEY_PRESSED, 1150, KeyEvent.VK_A)
    key(KEY_PRESSED, 1200)
    assertFalse(active)

    doubleTap(2000)
    editor.setFocused(false)
    assertFalse(active)
    doubleTap(3000)
    assertFalse(active)

    editor.setFocused(true)
    settings.enabled = false
    // The finally block restores the settings service even when an assertion fails, so later tests
    // see it enabled.
    try {
      assertEquals(listOf(false, false, false), doubleTap(4000))
      assertFalse(active)
    }
    finally {
      settings.enabled = true
    }
    // After refocusing and with the settings restored, a double tap at 10000 activates again.
    assertEquals(listOf(false, false, true), doubleTap(10000))
  }
}
