// Plain stand-in for the IDE platform host: the keymap manager with its active keymap, the default
// one, which binds the clipboard key strokes to the editor's actions.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.components.service
import javax.swing.KeyStroke

class KeymapManager {
  companion object {
    @JvmStatic
    fun getInstance(): KeymapManager = service()
  }

  val activeKeymap = Keymap()
}

class Keymap {
  private val actionIds = mapOf("ctrl C" to IdeActions.ACTION_EDITOR_COPY, "ctrl X" to IdeActions.ACTION_EDITOR_CUT,
                                "ctrl V" to IdeActions.ACTION_EDITOR_PASTE).mapKeys { KeyStroke.getKeyStroke(it.key) }

  fun getActionIds(keyStroke: KeyStroke): Array<String> = listOfNotNull(actionIds[keyStroke]).toTypedArray()
}
