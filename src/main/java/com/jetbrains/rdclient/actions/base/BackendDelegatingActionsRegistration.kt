package com.jetbrains.rdclient.actions.base

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.IdeActions
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.copyPaste.clipboardPasteActionIds

/** Puts delegating actions in place of the platform actions the backend performs, each wrapping the local action of its id. */
class BackendDelegatingActionsRegistration : AppLifecycleListener {
  override fun appStarted() {
    val actionManager = ActionManager.getInstance()
    // Copy and cut stay local unless a strategy customizer hands them to the backend in an editor.
    val strategies = clipboardPasteActionIds.associateWith { ActionCallStrategy.BackendOnly } +
                     listOf(IdeActions.ACTION_EDITOR_COPY, IdeActions.ACTION_EDITOR_CUT).associateWith { ActionCallStrategy.FrontendOnly }
    for ((id, strategy) in strategies) {
      actionManager.replaceAction(id, BackendDelegatingAction(id, actionManager.getAction(id), strategy))
    }
  }
}
