/*
 * Applies a promotion step from a patch to the current session. It stores the step's promoted
 * action ids and indices for its control in the session's promotion host. It then turns off
 * keyboard handling for the step's disabled ids on that same control.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdActionPromotionStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rdclient.actions.cwm.FrontendActionPresentationUpdateHost
import com.jetbrains.rdclient.actions.cwm.FrontendActionPromotionHost
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler

private val logger = Logger.getInstance(FrontendActionPromotionItemHandler::class.java)

class FrontendActionPromotionItemHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdActionPromotionStep> {
    override suspend fun apply(item: RdActionPromotionStep, context: FrontendRdPatchHandlerContext) {
        if (logger.isTraceEnabled) {
            logger.trace("Applying action promotion step actionIds: ${item.actionIds} disabledIds: ${item.disabledIds} controlId: ${item.controlId} indices: ${item.indices}")
        }
        // Indices arrive as a list and are copied into an IntArray, which is the form
        // savePromotion takes.
        FrontendActionPromotionHost.getInstance(context.session).savePromotion(item.actionIds, item.controlId, item.indices.toIntArray())
        FrontendActionPresentationUpdateHost.getInstance(context.session).disableKeyboardActions(item.disabledIds, item.controlId)
    }
}
