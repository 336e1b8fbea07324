package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdRequest

enum class RequestStatus { PENDING, EXECUTING, COMPLETED }

/**
 * A frontend operation sent to the backend as an [RdRequest]; the executor gives it its [id] and
 * tracks its [status].
 */
abstract class FrontendAsyncRequest {
  var id: Long = -1
  var status: RequestStatus? = null

  /** Ids of the patch items this request changed speculatively; backend changes to them rebase. */
  open val affectedItemIds: Set<Any> get() = emptySet()

  abstract fun createModel(): RdRequest

  open fun undo(context: FrontendRebaseSession) {}

  open fun redo(context: FrontendRebaseSession) {}

  /** The request that replaces this one and [nextRequest], or null to keep both. */
  open fun tryMergeWith(nextRequest: FrontendAsyncRequest): FrontendAsyncRequest? = null

  open fun debugDescription(): String = javaClass.simpleName

  override fun toString(): String = "#$id ${debugDescription()}"
}

/** A request with no speculative effect; a coalesced one may merge with the next. */
abstract class FrontendSimpleRequest(val isCoalesced: Boolean = false) : FrontendAsyncRequest()

/** A request whose effect is shown at once, so it can also be undone and redone virtually. */
abstract class FrontendAsyncRequestWithImmediateResult : FrontendAsyncRequest() {
  /** The document changes shown, as last done or redone; the backend's result is compared with them. */
  abstract val documentChanges: List<RdDocumentChange>

  abstract fun undo(context: FrontendRebaseSession, virtually: Boolean)

  abstract fun redo(context: FrontendRebaseSession, virtually: Boolean)
}

interface SpeculativeRequest<TContext> {
  val uniqueId: Long

  fun rollback(virtually: Boolean, context: TContext)

  fun replay(virtually: Boolean, context: TContext)

  fun send(globalRetryTimestamp: Long)
}

sealed class PatchItemOperationType {
  data object Perform : PatchItemOperationType()
  data object SoftPerform : PatchItemOperationType()
  data object Rollback : PatchItemOperationType()
  data object SoftRollback : PatchItemOperationType()
  data object Undo : PatchItemOperationType()
  data object SoftUndo : PatchItemOperationType()
  data object Redo : PatchItemOperationType()
  data object SoftRedo : PatchItemOperationType()
}
