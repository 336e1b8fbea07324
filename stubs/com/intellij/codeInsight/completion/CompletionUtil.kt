// Plain stand-in for the IDE platform host: completion helpers over a document's text.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern

object CompletionUtil {
  /** The identifier ending at [offset]: the characters [identifierPart] accepts, if [identifierStart] accepts the first. */
  @JvmStatic
  fun findIdentifierPrefix(document: Document, offset: Int, identifierPart: ElementPattern<Char>, identifierStart: ElementPattern<Char>): String {
    val text = document.text
    var start = offset
    while (start > 0 && identifierPart.accepts(text[start - 1])) start--
    return if (start < offset && identifierStart.accepts(text[start])) text.substring(start, offset) else ""
  }
}
