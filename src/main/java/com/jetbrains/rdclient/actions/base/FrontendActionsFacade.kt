package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.services.AppLevelIdeBackend

class FrontendActionsFacade(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendActionsFacade = session.service<FrontendActionsFacade>()
  }

  /**
   * Performs the frontend action at once and asks the backend to perform it too, as a check; the
   * changes the action made are taken back and redone around backend changes until the backend answers.
   */
  fun executeSpeculative(frontendActionId: String, action: AnAction, e: AnActionEvent) {
    val changes = FrontendDocumentHost.getInstance(session).recordChanges { action.actionPerformed(e) }
    val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)
    val call = FrontendCallActionRequest(backendActionId, e.dataContext)
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(FrontendSpeculativeActionRequest(session, call, changes))
  }
}
