// Small working replacement for the protocol framework's calls and tasks: a call started on one
// side is answered by the handler the other side set.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  class Cancelled<out T> : RdTaskResult<T>()
  class Fault<out T>(val error: Throwable) : RdTaskResult<T>()

  fun unwrap(): T = when (this) {
    is Success -> value
    is Cancelled -> throw CancellationException("Task was cancelled")
    is Fault -> throw error
  }

  override fun toString(): String = when (this) {
    is Success -> "Success($value)"
    is Cancelled -> "Cancelled"
    is Fault -> "Fault(${error.message})"
  }
}

interface IRdTask<T> {
  val result: RdTaskResultProperty<T>
}

/** Null until the task ends; [change] tells only the result. */
class RdTaskResultProperty<T> : IPropertyView<RdTaskResult<T>?> {
  override val change = Signal<RdTaskResult<T>>()

  @Volatile
  override var value: RdTaskResult<T>? = null
    private set

  override fun advise(lifetime: Lifetime, handler: (RdTaskResult<T>?) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }

  fun set(result: RdTaskResult<T>) {
    value = result
    change.fire(result)
  }
}

class RdTask<T> : IRdTask<T> {
  override val result = RdTaskResultProperty<T>()

  fun set(value: RdTaskResult<T>) = result.set(value)
}

class RdCall<Req, Res> {
  private var handler: ((Lifetime, Req) -> RdTask<Res>)? = null

  /** The answering side: the handler's result or throw completes the task. */
  fun set(handler: (Req) -> Res) {
    setAsync { _, req -> RdTask<Res>().also { it.set(runCatching { handler(req) }.fold({ RdTaskResult.Success(it) }, { RdTaskResult.Fault(it) })) } }
  }

  /** The answering side for answers that come later: the handler completes the task it returns. */
  fun setAsync(handler: (Lifetime, Req) -> RdTask<Res>) {
    this.handler = handler
  }

  fun start(lifetime: Lifetime, request: Req): IRdTask<Res> {
    val task = RdTask<Res>()
    val answering = handler ?: return task.also { it.set(RdTaskResult.Fault(IllegalStateException("No handler for the call"))) }
    lifetime.onTermination { if (task.result.value == null) task.set(RdTaskResult.Cancelled()) }
    answering(lifetime, request).result.advise(lifetime) { if (it != null) task.set(it) }
    return task
  }

  suspend fun startSuspending(request: Req): Res {
    val deferred = CompletableDeferred<RdTaskResult<Res>>()
    start(Lifetime.Eternal, request).result.advise(Lifetime.Eternal) { if (it != null) deferred.complete(it) }
    return deferred.await().unwrap()
  }
}
