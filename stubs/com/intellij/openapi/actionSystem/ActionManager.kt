// Plain stand-in for the IDE platform host: the action registry, action places, data keys and
// popup menus. No menus are drawn.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.awt.Component

abstract class ActionManager {
  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ApplicationManager.getApplication().service<ActionManagerImpl>()
  }

  abstract fun getAction(id: String): AnAction?

  abstract fun registerAction(actionId: String, action: AnAction)

  /**
   * This stub only calls registerAction, unlike the platform, which unregisters the old action
   * under this id before registering the new one.
   */
  fun replaceAction(actionId: String, newAction: AnAction) = registerAction(actionId, newAction)
}

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val KEYBOARD_SHORTCUT = "keyboard shortcut"
  const val MOUSE_SHORTCUT = "mouse shortcut"

  @JvmStatic
  fun isPopupPlace(place: String): Boolean = place.endsWith("Popup")

  @JvmStatic
  fun isShortcutPlace(place: String): Boolean = place == KEYBOARD_SHORTCUT || place == MOUSE_SHORTCUT
}

enum class ActionUiKind { NONE, POPUP }

object IdeActions {
  const val ACTION_EDITOR_COPY = "EditorCopy"
  const val ACTION_EDITOR_CUT = "EditorCut"
  const val ACTION_PASTE = "Paste"
  const val ACTION_EDITOR_PASTE = "EditorPaste"
}

object PlatformDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
  @JvmField val EDITOR = DataKey.create<Editor>("editor")
  @JvmField val CONTEXT_COMPONENT = DataKey.create<Component>("contextComponent")
}

/** A component that gives data to the actions performed in it. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

interface ActionPopupMenu {
  val place: String
}
