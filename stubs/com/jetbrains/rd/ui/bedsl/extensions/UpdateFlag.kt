// Small working replacement for the protocol-side UI utilities: a flag against re-entrant updates.
package com.jetbrains.rd.ui.bedsl.extensions

class UpdateFlag {
  var isUpdating = false
}

/** Runs [action] unless an action of this flag is running; a nested one is dropped. */
fun UpdateFlag.ignoreOnReentrancy(action: () -> Unit) {
  if (isUpdating) return
  isUpdating = true
  try {
    action()
  }
  finally {
    isUpdating = false
  }
}

@JvmName("ignoreOnReentrancyOf")
fun ignoreOnReentrancy(guard: UpdateFlag, action: () -> Unit) = guard.ignoreOnReentrancy(action)
