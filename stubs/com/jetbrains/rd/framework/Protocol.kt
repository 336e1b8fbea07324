// Small working replacement for the protocol framework: one in-process protocol shared by the
// frontend and the backend stand-in. Root models are made once per protocol, on first request.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.threading.EdtScheduler
import com.jetbrains.rd.util.threading.IScheduler
import java.util.concurrent.ConcurrentHashMap

class Protocol(val lifetime: Lifetime, val scheduler: IScheduler = EdtScheduler) : ModelExtensions()

/** Makes each model once, on first request, and fires it when made. */
open class ModelExtensions {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  val extensionCreated = Signal<Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(clazz: Class<T>, create: () -> T): T {
    var created = false
    val extension = synchronized(extensions) { extensions.getOrPut(clazz) { created = true; create() } } as T
    if (created) extensionCreated.fire(extension)
    return extension
  }
}
