// Plain stand-in for the IDE platform host: a logger over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  companion object {
    @JvmStatic
    fun getInstance(clazz: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(clazz.name))
  }

  val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINER)

  fun trace(message: String) = delegate.finer(message)
  fun debug(message: String) = delegate.fine(message)
  fun info(message: String) = delegate.info(message)
  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)
  fun error(t: Throwable) = error(t.message ?: t.toString(), t)

  /** Logs an error if [condition] is false, and goes on. */
  fun assertTrue(condition: Boolean, message: String): Boolean = condition.also { if (!it) error(message) }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/** Logs what [block] throws instead of throwing it; cancellation still goes through. */
inline fun <T> Logger.runAndLogException(block: () -> T): T? =
  try {
    block()
  }
  catch (e: kotlinx.coroutines.CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    error(e)
    null
  }
