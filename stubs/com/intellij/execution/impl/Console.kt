// Plain stand-in for the IDE platform host: a console's state, console editor set-up and the
// content type saved on a console highlighter.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.Key

abstract class ConsoleState {
  abstract fun isRunning(): Boolean

  abstract fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState

  abstract fun dispose(): ConsoleState
}

object ConsoleViewUtil {
  /** The stand-in editor draws no gutter or folding outline, so there is nothing to set up. */
  @JvmStatic
  fun setupConsoleEditor(editor: EditorEx, foldingOutlineShown: Boolean, lineMarkerAreaShown: Boolean) {}
}

object ConsoleTokenUtil {
  val CONTENT_TYPE = Key<ConsoleViewContentType>("ConsoleContentType")

  @JvmStatic
  fun saveTokenType(highlighter: RangeHighlighterEx, contentType: ConsoleViewContentType) =
    highlighter.putUserData(CONTENT_TYPE, contentType)
}
