// Plain stand-in for the IDE platform host: an editor showing a document, with its carets, markup,
// scrolling and folding in memory. No window is made.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val markupModel: MarkupModel
  val foldingModel: FoldingModel
}

class Caret(val editor: Editor) {
  var offset: Int = 0
    private set

  fun moveToOffset(offset: Int) {
    this.offset = offset.coerceIn(0, editor.document.textLength)
  }
}

class CaretModel(editor: Editor) {
  val primaryCaret = Caret(editor)
  val offset: Int get() = primaryCaret.offset
  val allCarets: List<Caret> get() = listOf(primaryCaret)
  val currentCaret: Caret get() = primaryCaret

  fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)
}

class ScrollingModel(private val editor: Editor) {
  /** With no window, the visible area ends where the editor was last scrolled to. */
  var visibleAreaEnd: Int = 0
    private set

  fun scrollTo(offset: Int) {
    visibleAreaEnd = offset.coerceIn(0, editor.document.textLength)
  }
}
