// Small working replacement for the protocol framework's schedulers.
package com.jetbrains.rd.util.threading

import javax.swing.SwingUtilities

interface IScheduler {
  fun queue(action: () -> Unit)
}

/** Runs every action at once on the calling thread. */
object SynchronousScheduler : IScheduler {
  override fun queue(action: () -> Unit) = action()
}

/** The protocol's scheduler: the Swing event dispatch thread. */
object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)

  /**
   * Runs [action] on the EDT from another thread, then waits until what it queued, and what that
   * queued in turn a few times over, has run.
   */
  fun <T> runAndFlush(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    repeat(5) { SwingUtilities.invokeAndWait {} }
    return result!!.getOrThrow()
  }
}
