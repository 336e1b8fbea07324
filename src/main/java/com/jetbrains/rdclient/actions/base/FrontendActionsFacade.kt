package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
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

  /** Performs the frontend action at once and asks the backend to perform it too, as a check. */
  fun executeSpeculative(frontendActionId: String, action: AnAction, e: AnActionEvent) {
    action.actionPerformed(e)
    // The action changed its editor's document ahead of the backend, so backend changes to that
    // document rebase over the pending check.
    val document = e.dataContext.getData(PlatformDataKeys.EDITOR)?.document
    val documentIds = setOfNotNull(document?.let { FrontendDocumentHost.getInstance(session).getDocumentId(it) })
    val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(FrontendCallActionRequest(backendActionId, e.dataContext, documentIds))
  }
}
