// Plain stand-in for the IDE platform host: a markup model holding range highlighters in memory.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.CopyOnWriteArrayList

interface RangeHighlighter : UserDataHolder {
  val startOffset: Int
  val endOffset: Int
}

open class MarkupModel {
  private val highlighters = CopyOnWriteArrayList<RangeHighlighterEx>()

  val allHighlighters: List<RangeHighlighterEx> get() = highlighters.toList()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int): RangeHighlighterEx =
    RangeHighlighterEx(startOffset, endOffset).also { highlighters.add(it) }

  fun removeHighlighter(highlighter: RangeHighlighter) {
    highlighters.remove(highlighter)
  }
}
