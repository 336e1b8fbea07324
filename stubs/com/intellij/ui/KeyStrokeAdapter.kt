// Plain stand-in for the IDE platform host: the key stroke of a key event.
package com.intellij.ui

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeyStrokeAdapter {
  /** The key with its modifiers; null for an event with no key code, such as a typed character. */
  @JvmStatic
  fun getDefaultKeyStroke(event: KeyEvent): KeyStroke? =
    if (event.keyCode == KeyEvent.VK_UNDEFINED) null else KeyStroke.getKeyStroke(event.keyCode, event.modifiersEx)
}
