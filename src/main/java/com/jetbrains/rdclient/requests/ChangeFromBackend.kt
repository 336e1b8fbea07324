/*
 * Models what the backend sends while speculative requests are pending: patches it started itself,
 * and answers to one request, which are either a success or a demand to retry.
 * BackendChangeWrapper checks its patch against the items a request changed and applies it for
 * real. SuccessResponseWrapper first uses compare to decide whether its patch matches what the
 * request already shows. It then applies the patch virtually or for real, and complete marks the
 * request done, reporting a failed answer. Both work in a FrontendRebaseSession through
 * FrontendPatchEngine.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rdclient.engine.FrontendPatchEngine

/**
 * Base of everything that arrives from the backend; TContext is what changes are applied in, and
 * TReq is the request type they are matched against.
 */
interface ChangeFromBackend<TContext, TReq> {
  /** Called once after the change was processed. */
  fun executed() {}
}

interface BackendOriginatedChange<TContext, TReq> : ChangeFromBackend<TContext, TReq> {
  /**
   * True when this change touches something the request changed speculatively.
   */
  fun conflictsWith(request: TReq): Boolean

  fun apply(context: TContext)
}

sealed class BackendResponse<TContext, TReq> : ChangeFromBackend<TContext, TReq> {
  /**
   * Carries the id of the request it answers.
   */
  abstract class Success<TContext, TReq>(val requestId: Long) : BackendResponse<TContext, TReq>() {
    abstract fun compare(request: TReq, context: TContext): SpeculativelyEqualsResult

    abstract fun apply(virtually: Boolean, request: TReq, context: TContext)

    abstract fun complete(request: TReq, context: TContext)
  }

  /**
   * Asks for the request to be sent again; newGlobalRetryTimestamp is the time stamp that goes
   * with the retry.
   */
  class RetryRequired<TContext, TReq>(val requestId: Long, retryTimestamp: Long) : BackendResponse<TContext, TReq>() {
    val newGlobalRetryTimestamp: Long = retryTimestamp
  }
}

/** A patch the backend sent on its own. */
class BackendChangeWrapper(private val patch: RdPatch, private val session: ClientAppSession)
  : BackendOriginatedChange<FrontendRebaseSession, SpeculativeRequestWrapper> {
  override fun conflictsWith(request: SpeculativeRequestWrapper): Boolean {
    val affected = request.request.affectedItemIds
    // Both expected and updated versions count, e.g. a patch expecting item 5 conflicts with a
    // request whose affected ids contain 5.
    return (patch.expectedItemVersions + patch.updatedItemVersions).any { it.id in affected }
  }

  override fun apply(context: FrontendRebaseSession) {
    // Performed for real, with no request attached, because the patch was not caused by one.
    FrontendPatchEngine.applyPatch(patch, PatchItemOperationType.Perform, session, null, context)
  }
}

/** The backend's answer to one request: its patch, or none for a failure. */
class SuccessResponseWrapper(
  requestId: Long,
  private val patch: RdPatch?,
  private val info: RdResponse,
  private val session: ClientAppSession,
) : BackendResponse.Success<FrontendRebaseSession, SpeculativeRequestWrapper>(requestId) {
  /**
   * Nothing to apply is equal; a request that already shows the same edits as the backend's patch
   * gets it virtually; any other patch is applied through a rebase.
   */
  override fun compare(request: SpeculativeRequestWrapper, context: FrontendRebaseSession): SpeculativelyEqualsResult = when {
    // && binds tighter than ||, so a null patch, or one with neither items nor updated versions,
    // counts as equal.
    patch == null || patch.items.isEmpty() && patch.updatedItemVersions.isEmpty() -> SpeculativelyEqualsResult.Equals
    (request.request as? FrontendAsyncRequestWithImmediateResult)?.documentChanges?.map { it.edit() } == patch.items.map { it.edit() } ->
      SpeculativelyEqualsResult.Equivalent
    else -> SpeculativelyEqualsResult.Different
  }

  /**
   * A document change becomes document, offset, old text and new text, and any other item becomes
   * null. The lists match only if they have the same length and agree at every position; a request
   * without immediate result gives null and never matches.
   */
  private fun RdPatchItem.edit() = (this as? RdDocumentChange)?.let { listOf(it.documentId, it.offset, it.oldText, it.newText) }

  override fun apply(virtually: Boolean, request: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    val operation = if (virtually) PatchItemOperationType.SoftPerform else PatchItemOperationType.Perform
    // A failure answer carries no patch, so nothing is applied for it.
    patch?.let { FrontendPatchEngine.applyPatch(it, operation, session, request.request, context) }
  }

  override fun complete(request: SpeculativeRequestWrapper, context: FrontendRebaseSession) {
    // Any answer that is not an RdSuccessResponse is reported as a problem, but the request is
    // marked COMPLETED either way.
    if (info !is RdSuccessResponse) FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, IllegalStateException("Request ${request.request} failed: $info"))
    request.request.status = RequestStatus.COMPLETED
  }
}
