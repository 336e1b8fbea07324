/*
 * Applies a live template expansion patch item on the frontend by logging it at trace level and
 * passing its editor id and template to the session's FrontendLiveTemplateHost service.
 */
package com.jetbrains.rdclient.completion

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdLiveTemplateExpansion
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler

private val logger = logger<FrontendLiveTemplateExpansionHandler>()

class FrontendLiveTemplateExpansionHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdLiveTemplateExpansion> {
  override suspend fun apply(item: RdLiveTemplateExpansion, context: FrontendRdPatchHandlerContext) {
    logger.trace("Applying live template expansion step: ${item.editorId} with template: ${item.template} with operation type ${context.operation}")
    // The host is looked up from the context's session on each call, so the expansion reaches that
    // session's host.
    context.session.service<FrontendLiveTemplateHost>().expandTemplate(item.editorId, item.template)
  }
}
