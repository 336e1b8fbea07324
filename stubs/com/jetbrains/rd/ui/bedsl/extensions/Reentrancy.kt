// Small working replacement for the protocol-side UI utilities: a guard against reentrant calls.
package com.jetbrains.rd.ui.bedsl.extensions

/** Runs [action] holding [guard] on this thread, unless the thread already holds it. */
fun ignoreOnReentrancy(guard: ThreadLocal<Boolean>, action: () -> Unit) {
  if (guard.get()) return
  guard.set(true)
  try {
    action()
  }
  finally {
    guard.set(false)
  }
}
