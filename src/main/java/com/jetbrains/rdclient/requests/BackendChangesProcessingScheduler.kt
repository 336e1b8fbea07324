package com.jetbrains.rdclient.requests

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.ArrayDeque

/**
 * Queues backend changes in arrival order and has [processor] drain the queue in [scope].
 */
class BackendChangesProcessingScheduler<T>(
  private val scope: CoroutineScope,
  private val processor: suspend (ArrayDeque<T>) -> Unit,
) {
  private val queue = ArrayDeque<T>()

  fun schedule(change: T, ids: Set<Any?>) {
    synchronized(queue) { queue.add(change) }
    scope.launch {
      val changes = synchronized(queue) { ArrayDeque(queue).also { queue.clear() } }
      if (!changes.isEmpty()) processor(changes)
    }
  }
}
