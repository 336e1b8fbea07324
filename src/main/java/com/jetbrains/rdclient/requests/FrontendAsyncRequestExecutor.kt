/*
 * Declares how the frontend submits requests to the backend, and a wider interface for the
 * per-session implementation, which binds to the protocol model and exposes its queue.
 * FrontendAsyncRequestExecutorHelper holds the rebase listener and the logging hooks for requests
 * that are submitted, sent or that fail.
 */
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RequestResponseModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

interface FrontendAsyncRequestExecutor {
  companion object {
    /**
     * One executor per client session, taken from the session's services.
     */
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor = session.service()
  }

  fun submitRequest(request: FrontendAsyncRequest)
}

interface FrontendAsyncRequestExecutorImpl : FrontendAsyncRequestExecutor {
  val lastQueuedRequest: Long

  fun bindWithModel(lifetime: Lifetime, model: RequestResponseModel)

  fun isRequestQueueEmpty(): Boolean

  fun requestQueueItems(): List<FrontendAsyncRequest>

  suspend fun synchronizeWithPatchEngine(action: suspend CoroutineScope.() -> Unit)
}

object FrontendAsyncRequestExecutorHelper {
  private val LOG = logger<FrontendAsyncRequestExecutorHelper>()

  interface RebaseListener {
    fun undo(request: FrontendAsyncRequest)

    fun redo()
  }

  /** Told about real undo and redo of requests during a rebase. */
  @Volatile
  var rebaseListener: RebaseListener? = null

  /**
   * Only logs at debug level; the session argument is not used.
   */
  fun fireRequestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
    LOG.debug("Submitted $request")
  }

  fun fireRequestsSent(session: ClientAppSession, requests: List<FrontendAsyncRequest>) {
    LOG.debug("Sent $requests")
  }

  fun fireProblemOccurred(session: ClientAppSession, e: Throwable) {
    // Logs at error level, e.g. when SuccessResponseWrapper.complete gets a failed answer.
    LOG.error("Problem while processing backend changes", e)
  }
}
