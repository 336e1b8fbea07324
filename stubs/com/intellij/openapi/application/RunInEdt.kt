// Plain stand-in for the IDE platform host: runs a block on the event dispatch thread, at once when
// already there.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

fun runInEdt(runnable: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}
