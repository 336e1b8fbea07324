// Plain stand-in for the IDE platform host: undo settings. The stand-in records no undo history, so
// there is nothing to turn off.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil {
  @JvmStatic
  fun disableUndoFor(document: Document) {}
}
