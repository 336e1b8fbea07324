package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel

/**
 * Hears of the range highlighters a markup adapter makes from backend markup. A listener added
 * late first gets the highlighters already there as one bulk add; a bulk remove is announced while
 * its highlighters still stand.
 */
interface FrontendMarkupAdapterListener {
  fun afterAdded(highlighter: RangeHighlighterEx) {}

  fun afterUpdated(highlighter: RangeHighlighterEx) {}

  fun afterRemoved(highlighter: RangeHighlighterEx) {}

  fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {}

  fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {}

  fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {}

  fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleChanged: Boolean, foregroundColorChanged: Boolean) {}
}

/** Adjusts a highlighter made from a backend highlighter to that highlighter's extensions. */
interface FrontendHighlighterExtensionHandler {
  fun processExtension(highlighter: RangeHighlighterEx, highlighterModel: HighlighterModel, extensions: List<HighlighterExtension>)
}
