// Plain stand-in for the IDE platform host: a markup model holding range highlighters in memory.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.CopyOnWriteArrayList

interface RangeHighlighter : UserDataHolder {
  val startOffset: Int
  val endOffset: Int
  val textRange: TextRange get() = TextRange(startOffset, endOffset)
}

open class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighterEx>()

  val allHighlighters: List<RangeHighlighterEx> get() = highlighters.toList()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighterEx =
    RangeHighlighterEx(startOffset, endOffset).also { highlighters.add(it) }

  /** Text attributes are not drawn, so [layer], [attributes] and [targetArea] are not kept. */
  fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, attributes: TextAttributes, targetArea: HighlighterTargetArea) =
    addRangeHighlighter(startOffset, endOffset)

  fun removeHighlighter(highlighter: RangeHighlighter) {
    highlighters.remove(highlighter)
  }
}
