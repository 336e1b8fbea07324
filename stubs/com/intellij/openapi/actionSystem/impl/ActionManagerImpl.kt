// Plain stand-in for the IDE platform host: the action registry; it performs actions and tells
// listeners when a popup menu is released.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.ActionPopupMenuListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ActionManagerImpl : ActionManagerEx() {
  companion object {
    /** Updates [action] and performs it when it stays enabled; there are no groups, so no popup. */
    @JvmStatic
    fun doPerformActionOrShowPopup(action: AnAction, event: AnActionEvent, popupShow: Any?) {
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    }
  }

  private val actions = ConcurrentHashMap<String, AnAction>()
  private val popupMenuListeners = CopyOnWriteArrayList<ActionPopupMenuListener>()

  override fun getAction(id: String): AnAction? = actions[id]

  override fun registerAction(actionId: String, action: AnAction) {
    actions[actionId] = action
  }

  override fun addActionPopupMenuListener(listener: ActionPopupMenuListener, parentDisposable: Disposable) {
    popupMenuListeners.add(listener)
    Disposer.register(parentDisposable) { popupMenuListeners.remove(listener) }
  }

  fun createActionPopupMenu(place: String): PopupMenu = PopupMenu(place)

  inner class PopupMenu(override val place: String) : ActionPopupMenu {
    /** Closing the menu releases it. */
    fun hide() = popupMenuListeners.forEach { it.actionPopupMenuReleased(this) }
  }
}
