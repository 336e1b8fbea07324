package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import java.awt.Component

/**
 * Asks the backend to perform its action [backendActionId] in the context component of
 * [dataContext], which local actions the backend asks for in its answer then get their data from.
 */
class FrontendCallActionRequest(
  private val backendActionId: String,
  dataContext: DataContext,
) : FrontendSimpleRequest() {
  val contextComponent: Component? = dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT)
  private val componentId = ComponentIdProviders.createComponentId(dataContext)

  override fun createModel(): RdRequest = RdCallActionRequest(backendActionId, componentId)

  override fun debugDescription(): String = "Call action $backendActionId"
}
