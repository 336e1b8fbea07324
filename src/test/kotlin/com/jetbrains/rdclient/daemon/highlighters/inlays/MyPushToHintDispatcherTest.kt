package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rdclient.testFramework.HostFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.awt.event.KeyEvent
import java.awt.event.KeyEvent.KEY_PRESSED
import java.awt.event.KeyEvent.KEY_RELEASED
import java.awt.event.KeyEvent.VK_CONTROL
import javax.swing.JPanel

class MyPushToHintDispatcherTest {
  private val editor = EditorImpl(Document(), null)
  private val settings = HostFixture.application.service<PushToHintSettingsHost>()
  private val dispatcher = MyPushToHintDispatcher(editor, logger<MyPushToHintDispatcherTest>(), settings)
  private val source = JPanel()

  init {
    editor.setFocused(true)
  }

  /** Hands the dispatcher a key event of [time] ms as the event queue would; true if it consumes it. */
  private fun key(id: Int, time: Long, code: Int = VK_CONTROL) = dispatcher.dispatch(KeyEvent(source, id, time, 0, code, KeyEvent.CHAR_UNDEFINED))

  private fun doubleTap(time: Long, step: Long = 100) = listOf(key(KEY_PRESSED, time), key(KEY_RELEASED, time + step), key(KEY_PRESSED, time + 2 * step))

  private val active get() = dispatcher.pushToHintActivated.value

  @Test
  fun `a quick Ctrl double tap is consumed and activates until Ctrl is released`() {
    assertEquals(listOf(false, false, true), doubleTap(0))
    assertEquals(listOf(true, true), listOf(active, key(KEY_PRESSED, 250)))
    assertEquals(listOf(true, false), listOf(key(KEY_RELEASED, 900), active))
  }

  @Test
  fun `a slow step, another key, focus loss or disabled settings do not activate`() {
    doubleTap(0, step = 400)
    assertFalse(active)
    key(KEY_PRESSED, 1000)
    key(KEY_RELEASED, 1100)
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
    try {
      assertEquals(listOf(false, false, false), doubleTap(4000))
      assertFalse(active)
    }
    finally {
      settings.enabled = true
    }
  }
}
