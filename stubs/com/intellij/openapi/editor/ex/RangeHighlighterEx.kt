// Plain stand-in for the IDE platform host: a highlighter of a range in a markup model, with user
// data; no text attributes are drawn.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

class RangeHighlighterEx(startOffset: Int, endOffset: Int) : RangeHighlighter, UserDataHolder by UserDataHolderBase() {
  override var startOffset = startOffset
    private set
  override var endOffset = endOffset
    private set

  fun setRange(startOffset: Int, endOffset: Int) {
    this.startOffset = startOffset
    this.endOffset = endOffset
  }
}
