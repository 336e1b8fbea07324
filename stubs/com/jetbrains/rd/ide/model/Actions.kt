// Stand-in for the protocol model: backend action presentations and their update calls, action
// calls and promotions sent as requests, and the patch steps the backend answers them with.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdCall

/** [flags]: 1 enabled, 2 visible. */
data class PresentationModel(val flags: Int, val text: String?, val description: String?, val icon: String?, val shortcut: String?)

data class AsyncActionUpdateRequest(val actionId: String, val place: String, val componentId: ComponentId?)

data class ActionIdAndPresentation(val id: String, val presentation: PresentationModel)

data class AsyncActionGroupExpandResponse(val presentations: List<ActionIdAndPresentation>)

data class ActionIdAndPlace(val actionId: String, val place: String)

class AsyncActionsModel {
  val update = RdCall<AsyncActionUpdateRequest, PresentationModel?>()
}

val Protocol.asyncActionsModel: AsyncActionsModel
  get() = getOrCreateExtension(AsyncActionsModel::class.java) { AsyncActionsModel() }

/** When an action was invoked in a component; transient entries are not sent. */
data class ActionTimestampModel(val componentId: ComponentId, val time: Long, val isTransient: Boolean)

data class ActionTimestampSetModel(val requestId: String, val timestamps: List<ActionTimestampModel>)

data class RdPromoteActionRequest(val timestamps: ActionTimestampSetModel, val areDelegating: List<Boolean>, val actionIds: List<String>) : RdRequest()

data class RdCallActionRequest(val actionId: String, val componentId: ComponentId?) : RdRequest()

/** Promote the actions at [indices] of [actionIds] in [controlId]; disable [disabledIds] there. */
data class RdActionPromotionStep(val actionIds: List<String>, val disabledIds: List<String>, val controlId: ComponentId, val indices: List<Int>) : RdPatchItem()

/** Perform the frontend's action [actionId] in [controlId]. */
data class RdExecuteLocalActionStep(val actionId: String, val controlId: ComponentId?) : RdPatchItem()

enum class ActionCallStrategyKind { BackendWithFrontendUpdate }
