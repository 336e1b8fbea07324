// Plain stand-in for the IDE platform host: the keymap manager with its active keymap, which binds
// key strokes to action ids.
package com.intellij.openapi.keymap

import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import javax.swing.KeyStroke

class KeymapManager {
  companion object {
    @JvmStatic
    fun getInstance(): KeymapManager = service()
  }

  val activeKeymap = Keymap()
}

class Keymap {
  private val actionIds = ConcurrentHashMap<KeyStroke, List<String>>()

  fun addShortcut(actionId: String, keyStroke: KeyStroke) {
    actionIds.merge(keyStroke, listOf(actionId)) { old, new -> old + new }
  }

  fun getActionIds(keyStroke: KeyStroke): Array<String> = actionIds[keyStroke].orEmpty().toTypedArray()
}
