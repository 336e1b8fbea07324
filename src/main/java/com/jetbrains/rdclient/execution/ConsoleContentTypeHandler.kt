/*
 * Maps console content-type extensions on a highlighter model to ConsoleViewContentType values and
 * saves each match on the range highlighter as its token type.
 */
package com.jetbrains.rdclient.execution

import com.intellij.execution.impl.ConsoleTokenUtil
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.ConsoleContentTypeHighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdclient.daemon.FrontendHighlighterExtensionHandler

class ConsoleContentTypeHandler : FrontendHighlighterExtensionHandler {
  override fun processExtension(highlighter: RangeHighlighterEx, highlighterModel: HighlighterModel, extensions: List<HighlighterExtension>) {
    val types = extensions.filterIsInstance<ConsoleContentTypeHighlighterExtension>()

    for (type in types) {
      // Matching is by name against OUTPUT_TYPES only, so a name with no match is skipped without
      // notice; with several extensions, each match is saved in turn.
      ConsoleViewContentType.OUTPUT_TYPES.find { it.name == type.contentType }?.let { contentType ->
        ConsoleTokenUtil.saveTokenType(highlighter, contentType)
      }
    }
  }
}
