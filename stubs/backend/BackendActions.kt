// Plain stand-in for the IDE backend's actions: it answers presentation updates from the state of
// its actions, has the frontend perform the actions that run there, and promotes the shortcuts of
// its enabled actions.
package backend

import com.jetbrains.rd.framework.RdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdActionPromotionStep
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdExecuteLocalActionStep
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPromoteActionRequest
import com.jetbrains.rd.ide.model.asyncActionsModel

class BackendActions(backend: BackendStandIn) {
  /** The backend's actions, by id, with whether each is enabled; other ids are unknown. */
  val enabled = HashMap<String, Boolean>()

  /** Actions the backend has the frontend perform when they are called. */
  val runOnFrontend = HashSet<String>()

  /** Every update asked for, in order. */
  val updates = ArrayList<AsyncActionUpdateRequest>()

  init {
    backend.protocol.asyncActionsModel.update.setAsync { _, request ->
      updates.add(request)
      RdTask<PresentationModel?>().also { task ->
        // The reply travels back through the protocol, so it comes after the call has started.
        backend.protocol.scheduler.queue {
          task.set(runCatching { PresentationModel(if (enabled.getValue(request.actionId)) 3 else 2, request.actionId, null, null, null) }
                     .fold({ RdTaskResult.Success(it) }, { RdTaskResult.Fault(it) }))
        }
      }
    }
    backend.onRequest(RdCallActionRequest::class.java) { request ->
      if (request.actionId !in runOnFrontend) null
      else RdPatch(emptyList(), emptyList(), listOf(RdExecuteLocalActionStep(request.actionId, request.componentId)))
    }
    backend.onRequest(RdPromoteActionRequest::class.java) { request ->
      val controlId = request.timestamps.timestamps.firstOrNull()?.componentId ?: return@onRequest null
      val ids = request.actionIds
      val disabled = ids.filterIndexed { i, id -> request.areDelegating[i] && enabled[id] != true }
      RdPatch(emptyList(), emptyList(), listOf(RdActionPromotionStep(ids, disabled, controlId, ids.indices.filter { enabled[ids[it]] == true })))
    }
  }
}
