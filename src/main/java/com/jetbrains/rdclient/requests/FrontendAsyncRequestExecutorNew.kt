/*
 * Sends asynchronous frontend requests to the backend and reconciles them with backend responses
 * and backend-originated patches. Each submitted request gets an increasing id and enters a
 * speculative queue processor. The processor calls the request wrapper's send callback, which
 * either fires the request over the protocol or defers it until the backend is bound. Incoming
 * patches and responses go to a scheduler, keyed by the item ids they touch. Each batch the
 * scheduler collects is drained under a mutex on the EDT, then pending work is rebased in one
 * rebase session that listens to document synchronization.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.progress.Cancellation.executeInNonCancelableSection
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteDev.tracing.getCurrentTime
import com.intellij.util.concurrency.ThreadingAssertions.assertEventDispatchThread
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
class FrontendAsyncRequestExecutorNew(
  val session: ClientAppSession,
  val scope: CoroutineScope,
) : FrontendAsyncRequestExecutorImpl {

  /**
   * Serializes batch processing with any other caller of synchronizeWithPatchEngine, so two
   * rebases never run interleaved.
   */
  private val executionMutex = Mutex()

  private val queueProcessor = SpeculativeQueueProcessor<FrontendRebaseSession, SpeculativeRequestWrapper>()

  /**
   * Starts at -1 so the first request gets id 0, and lastQueuedRequest reports -1 until something
   * is submitted.
   */
  private val requestIdCounter = AtomicLong(-1)

  override val lastQueuedRequest: Long
    get() = requestIdCounter.get()

  /**
   * Runs on a child scope dispatched by the protocol scheduler, and each collected batch is
   * processed while executionMutex is held.
   */
  private val scheduler: BackendChangesProcessingScheduler<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>> =
    BackendChangesProcessingScheduler<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>>(
      scope.childScope(
        "ProtocolProcessor",
        session.getProtocol().scheduler.asCoroutineDispatcher
      ),

      { queue ->
        synchronizeWithPatchEngine {
          processBackendPatchesAndRecover(queue)
        }
      },
    )

  /**
   * Holds actions that must be executed after backend is bound.
   */
  private var beforeInitializedQueue: ArrayDeque<() -> Unit>? = ArrayDeque()

  override fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel) {
    // The synchronous scheduler runs the handler on the delivering thread, with no extra dispatch
    // before scheduling.
    model.backendPatches.scheduler = SynchronousScheduler
    model.backendPatches.advise(lifetime) { patch ->
      val wrapper = BackendChangeWrapper(patch, session)
      // Both expected and updated item ids are passed, so the scheduler sees every item the patch
      // depends on or changes; toSet drops an id that appears in both lists.
      val ids = (patch.expectedItemVersions + patch.updatedItemVersions).map { it.id }.toSet()
      scheduler.schedule(wrapper, ids)
    }

    model.responsesWithTime.scheduler = SynchronousScheduler
    model.responsesWithTime.advise(lifetime) { responses ->
      val response = responses.responses.single()
      val patch = (response as? RdSuccessResponse)?.patch
      // Failure and retry responses carry no patch, so they are scheduled with an empty id set.
      val ids = if (patch == null) {
        emptySet()
      } else {
        (patch.expectedItemVersions + patch.updatedItemVersions).map { it.id }.toSet()
      }
      scheduler.schedule(
        createResponseWrapper(responses),
        ids
      )
    }

    // initialize nulls the deferred queue, so it expects to run once per executor.
    model.backendBound.advise(lifetime) {
      initialize()
    }
  }

  private fun createResponseWrapper(
    responses: RdResponses,
  ): BackendResponse<FrontendRebaseSession, SpeculativeRequestWrapper> {
    // A failure reuses the success wrapper with a null patch, so the queue processor gets the
    // response info without any document change. A retry becomes RetryRequired with the backend's
    // timestamp, and any other response type throws.
    return when (val response = responses.responses.single()) {
      is RdSuccessResponse -> SuccessResponseWrapper(
        requestId = response.requestId,
        patch = response.patch,
        info = response,
        session = session,
      )
      is RdFailureResponse -> SuccessResponseWrapper(
        requestId = response.requestId,
        patch = null,
        info = response,
        session = session,
      )
      is RdRetryResponse -> BackendResponse.RetryRequired(
        requestId = response.requestId,
        retryTimestamp = response.retryTimestamp,
      )
      else -> error("Unexpected response: $response")
    }
  }

  private fun initialize() {
    assertEventDispatchThread()
    // The field is nulled before the actions run, so sends triggered from now on go straight to
    // sendRequest instead of being deferred again.
    val queue = beforeInitializedQueue!!
    beforeInitializedQueue = null
    queue.forEach { action -> action() }
  }

  override fun submitRequest(request: FrontendAsyncRequest) {
    assertEventDispatchThread()
    // A coalesced request still waiting to be sent gives way to its merge with the next one.
    val last = queueProcessor.getPendingRequests().lastOrNull()
    // A merge happens only when the last pending request is still PENDING and is a coalesced
    // FrontendSimpleRequest; a null from tryMergeWith means the new request is queued as is.
    val merged = last?.request?.takeIf { it.status == RequestStatus.PENDING && (it as? FrontendSimpleRequest)?.isCoalesced == true }?.tryMergeWith(request)
    if (merged != null) {
      queueProcessor.removeRequest(last)
      // The merged request is resubmitted, so it gets a fresh id and may merge again with whatever
      // is now the last pending request.
      return submitRequest(merged)
    }

    // Ids go 0, 1, 2 in submission order.
    val uniqueId = requestIdCounter.incrementAndGet()
    request.id = uniqueId
    request.status = RequestStatus.PENDING

    val wrapper = createRequestWrapper(uniqueId, request)

    FrontendAsyncRequestExecutorHelper.fireRequestSubmitted(session, request)
    queueProcessor.submitRequest(wrapper)
  }

  /**
   * The queue processor invokes this callback with a global retry timestamp, which is forwarded
   * unchanged in the request holder.
   */
  private fun createRequestWrapper(uniqueId: Long, request: FrontendAsyncRequest): SpeculativeRequestWrapper =
    SpeculativeRequestWrapper(uniqueId, request) { globalRetryTimestamp ->
      assertEventDispatchThread()
      val beforeInitializedQueue = this.beforeInitializedQueue
      if (beforeInitializedQueue != null) {
        // Deferred sends are replayed in submission order when initialize runs.
        beforeInitializedQueue.add {
          // Unless it gave way to a merge meanwhile.
          if (queueProcessor.getPendingRequests().any { it.uniqueId == uniqueId }) {
            sendRequest(request, uniqueId, globalRetryTimestamp)
          }
        }
      } else {
        sendRequest(request, uniqueId, globalRetryTimestamp)
      }
    }

  private fun sendRequest(
    request: FrontendAsyncRequest,
    uniqueId: Long,
    globalRetryTimestamp: Long,
  ) {
    val model = request.createModel()
    val value = RdRequests(
      listOf(RdRequestHolder(uniqueId, model, globalRetryTimestamp)),
      getCurrentTime()
    )
    // The status moves to EXECUTING only when the request is actually fired, so a deferred request
    // stays PENDING and can still be merged by submitRequest.
    request.status = RequestStatus.EXECUTING
    val protocolModel = session.getProtocol().documentsOperationModel.requestResponseModel
    protocolModel.requestsWithTime.fire(value)
    FrontendAsyncRequestExecutorHelper.fireRequestsSent(session, listOf(request))
  }

  private suspend fun processBackendPatchesAndRecover(queue: ArrayDeque<ChangeFromBackend<FrontendRebaseSession, SpeculativeRequestWrapper>>) {
    assertEventDispatchThread()

    writeIntentReadAction {
      assertEventDispatchThread()

      try {
        // The non-cancelable section keeps draining and rebasing from stopping midway, which would
        // leave the queue processor partly updated.
        executeInNonCancelableSection {
          while (true) {
            // Every change in the batch is fed to the queue processor first, and then all of them
            // are applied in one rebase.
            val change = queue.poll() ?: break

            queueProcessor.onBackendResponse(change)
          }

          val type = SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE
          val conflictTracker = ConflictTracker(type)
          val caretMovementTracker = CaretMovementTracker()

          val rebaseSession = FrontendRebaseSession.createEmpty(
            type,
            conflictTracker,
            caretMovementTracker,
          )

          try {
            // The session listens only for the length of the rebase. The finally block removes it
            // and reports the trackers even when process throws.
            DocumentSynchronizerListeners.getInstance(session).addListener(rebaseSession)
            queueProcessor.process(rebaseSession)
          } finally {
            DocumentSynchronizerListeners.getInstance(session).removeListener(rebaseSession)

            caretMovementTracker.reportAllMovements(conflictTracker)
            conflictTracker.reportSummary()
          }
        }
      } catch (e: Throwable) {
        // Any throwable, including one from reporting, is passed to the problem listeners and not
        // rethrown to the scheduler.
        FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, e)
      }
    }
  }

  override fun isRequestQueueEmpty(): Boolean {
    return queueProcessor.isEmpty
  }

  override fun requestQueueItems(): List<FrontendAsyncRequest> {
    return queueProcessor.getPendingRequests().map { it.request }
  }

  @DelicateCoroutinesApi
  override suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit) {
    // coroutineScope waits for every child the action starts before the mutex is released.
    executionMutex.withLock {
      coroutineScope(action)
    }
  }
}
