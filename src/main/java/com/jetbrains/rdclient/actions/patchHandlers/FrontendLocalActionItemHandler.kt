/*
 * Runs an action registered on the frontend when a patch step names it, in the context of a UI
 * component. The component comes from the originating request when it is a
 * FrontendCallActionRequest, otherwise from the component registered under the step's control id.
 * The action itself runs later in a coroutine on the Main dispatcher, so apply returns before the
 * action has run.
 */
package com.jetbrains.rdclient.actions.patchHandlers

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdExecuteLocalActionStep
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger.getInstance(FrontendLocalActionItemHandler::class.java)

class FrontendLocalActionItemHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdExecuteLocalActionStep> {
    override suspend fun apply(item: RdExecuteLocalActionStep, context: FrontendRdPatchHandlerContext) {
        if (logger.isTraceEnabled) {
            logger.trace("Applying local action $item with operation type ${context.operation}")
        }
        val actionId = item.actionId
        // error throws IllegalStateException, so an unknown action id aborts apply before any
        // coroutine is launched.
        val action = ActionManager.getInstance().getAction(actionId) ?: error("Cannot find local action $actionId")

        val requestActionContextComponent = (context.request as? FrontendCallActionRequest)?.contextComponent
        // Either value may be null; the data context below then resolves data against a null
        // component.
        val contextComponent = requestActionContextComponent ?: ComponentIdProviders.getComponentById(item.controlId, context.session)
        context.launch {
            // Action events and Swing UI must be handled on the event dispatch thread, which
            // Dispatchers.Main targets in the IDE.
            withContext(Dispatchers.Main) {
                val event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, object : DataContext {
                    // Each data key is resolved lazily when the action asks for it, so values
                    // reflect the component's state at run time rather than when the step was
                    // received.
                    override fun getData(dataId: String): Any? {
                        val dataValue = ComponentIdProviders.getDataById(
                            dataId,
                            contextComponent,
                            context.session
                        )
                        if (logger.isTraceEnabled) {
                            logger.trace("Getting data for dataId $dataId, component $contextComponent, result: $dataValue")
                        }
                        return dataValue
                    }
                })

                ActionManagerImpl.doPerformActionOrShowPopup(
                    action,
                    event,
                    null
                )
            }
        }
    }
}
