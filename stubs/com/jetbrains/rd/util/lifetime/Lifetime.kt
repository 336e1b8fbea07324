// Small working replacement for the protocol framework's lifetimes: nested lifetimes that run
// their termination actions in reverse order when terminated.
package com.jetbrains.rd.util.lifetime

import com.jetbrains.rd.util.threading.EdtScheduler
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /** Runs on the protocol's scheduler, the EDT, and is cancelled when the lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + EdtScheduler.asCoroutineDispatcher).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    val alive = synchronized(actions) { isAlive.also { if (it) actions.add(action) } }
    if (!alive) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!isAlive) return
    opening()
    onTermination(terminationAction)
  }

  protected fun doTerminate(): Boolean {
    val toRun = synchronized(actions) {
      if (!isAlive) return false
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime() {
  init {
    parent?.onTermination { terminate() }
  }

  val lifetime: Lifetime get() = this

  fun terminate(): Boolean = doTerminate()
}
