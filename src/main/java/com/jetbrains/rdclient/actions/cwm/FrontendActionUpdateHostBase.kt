/*
 * Coordinates asynchronous action updates from the frontend. requestAsyncUpdate first tries an
 * expansion cache keyed by the data context's update id. Otherwise it returns whatever the shared
 * cache holds and, unless addPendingRequest reports a duplicate, starts a task on the EDT whose
 * result is applied and then published through a Deferred in pendingTasks. saveExpansionResult
 * fills both the shared cache and a per-update expansion cache from a group-expansion response,
 * and the per-update entry is tied to the given lifetime. Subclasses supply deduplication, the
 * task, result handling and the mapping from responses to cached values.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionIdAndPlace
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.actions.normalizeActionPlace
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.ConcurrentHashMap

abstract class FrontendActionUpdateHostBase<CachedValue : Any, TaskResult>(
  session: ClientAppSession,
  ignorePopupPlaces: Boolean
) : FrontendActionCacheHostBase<String, CachedValue>(session, ignorePopupPlaces) {
  companion object {
    val LOG = logger<FrontendActionUpdateHostBase<*, *>>()
  }

  /**
   * Keyed by frontend action id and normalized place; an entry lives only from task start until
   * finishTask removes it, so getPendingTask returns null once the result has arrived.
   */
  private val pendingTasks = ConcurrentHashMap<ActionIdAndPlace, Deferred<RdTaskResult<TaskResult>>>()

  private val expansionCaches = ConcurrentHashMap<Int, ExpansionCache<CachedValue>>()

  fun getPendingTask(frontendActionId: String, place: String): Deferred<RdTaskResult<TaskResult>>? {
    val normalizedPlace = place.normalizeActionPlace()
    val frontendIdAndPlace = ActionIdAndPlace(frontendActionId, normalizedPlace)
    return pendingTasks[frontendIdAndPlace]
  }

  fun saveExpansionResult(
    request: AsyncActionUpdateRequest,
    updateId: Int,
    result: RdTaskResult<AsyncActionGroupExpandResponse>,
    lifetime: Lifetime
  ) {
    // A success with a null value yields no cache at all. Any non-success yields an Invalid cache,
    // which answers lookups with invalidValue but adds nothing to the shared cache because its
    // allValues is empty.
    val expansionCache = createExpansionCache(result) ?: return
    for ((backendActionId, value) in expansionCache.allValues()) {
      cache.putValue(backendActionId, request.place, request.getComponentId(), value)
    }
    expansionCaches.addUnique(lifetime, updateId, expansionCache)
  }

  private fun createExpansionCache(result: RdTaskResult<AsyncActionGroupExpandResponse>): ExpansionCache<CachedValue>? {
    return when (result) {
      is RdTaskResult.Success -> {
        val value = result.value ?: return null
        val id2Values = retrieveValues(value)
        ExpansionCache.Valid(id2Values)
      }
      else -> {
        ExpansionCache.Invalid(invalidValue)
      }
    }
  }

  protected fun requestAsyncUpdate(
    frontendActionId: String,
    backendActionId: String,
    action: AnAction?,
    actionEvent: AnActionEvent
  ): CachedValue? {
    val place = actionEvent.place.normalizeActionPlace()
    val dataContext = actionEvent.dataContext
    // A hit here returns at once, without logging, touching the shared cache or starting a task.
    tryGetExpansionCache(dataContext)?.getValue(backendActionId)?.let { value ->
      return value
    }

    if (LOG.isTraceEnabled) {
      LOG.trace("Starting async ${taskName} of action ${backendActionId} place ${place}.")
    }

    val request = createActionUpdateRequest(backendActionId, actionEvent)
    val cachedValue = cache.getValue(backendActionId, place, request.getComponentId())
    // The cached value is read before the duplicate check, so both the skip path and the started
    // path return the same possibly stale or null value; the fresh result reaches the cache later
    // through applyTaskResult.
    val isAlreadyRequested = addPendingRequest(request, actionEvent)

    if (isAlreadyRequested) {
      if (LOG.isTraceEnabled) LOG.trace("Skipping already requested async $taskName of action ${backendActionId} place ${place}")
      return cachedValue
    }

    val frontendIdAndPlace = ActionIdAndPlace(frontendActionId, place)
    val taskResult = CompletableDeferred<RdTaskResult<TaskResult>>()
    pendingTasks[frontendIdAndPlace] = taskResult
    // The entry is removed before the Deferred completes, so once a waiter sees the result,
    // getPendingTask no longer hands out that Deferred.
    val finishTask: (RdTaskResult<TaskResult>) -> Boolean = {
      pendingTasks.remove(frontendIdAndPlace)
      taskResult.complete(it)
    }

    runInEdt {
      // A disposed session completes the Deferred as Cancelled without calling startTask or
      // applyTaskResult.
      if (session.isDisposed) finishTask(RdTaskResult.Cancelled())
      else {
        val startTimeNs = System.nanoTime()
        val task = startTask(request)
        task.result.change.advise(serviceLifetime) {
          try {
            applyTaskResult(action, request, it, startTimeNs)
          } finally {
            finishTask(it)
          }
        }
      }
    }

    return cachedValue
  }

  private fun tryGetExpansionCache(context: DataContext): ExpansionCache<CachedValue>? =
    context.getUpdateId()?.let(expansionCaches::get)

  protected abstract fun addPendingRequest(request: AsyncActionUpdateRequest, actionEvent: AnActionEvent): Boolean

  protected abstract fun startTask(request: AsyncActionUpdateRequest): IRdTask<TaskResult>

  protected abstract fun applyTaskResult(action: AnAction?, request: AsyncActionUpdateRequest, result: RdTaskResult<TaskResult>, startTimeNs: Long)

  protected abstract val invalidValue: CachedValue

  protected abstract fun retrieveValues(response: AsyncActionGroupExpandResponse): Map<String, CachedValue>

  protected abstract val taskName: String

  private sealed class ExpansionCache<T : Any> {
    abstract fun getValue(backendActionId: String): T?

    abstract fun allValues(): Map<String, T>

    class Valid<T : Any>(private val id2Values: Map<String, T>) : ExpansionCache<T>() {
      override fun getValue(backendActionId: String): T? = id2Values[backendActionId]
      override fun allValues(): Map<String, T> = id2Values
    }

    class Invalid<T : Any>(private val invalidValue: T) : ExpansionCache<T>() {
      /**
       * Any id gets invalidValue, so after a failed expansion every action in that update is
       * answered without starting a task.
       */
      override fun getValue(backendActionId: String): T = invalidValue

      override fun allValues(): Map<String, T> = emptyMap()
    }
  }
}
