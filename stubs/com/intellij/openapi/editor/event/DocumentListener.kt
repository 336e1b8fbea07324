// Plain stand-in for the IDE platform host: listeners of document changes and the change they hear of.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** [oldFragment] at [offset] of [document] was replaced with [newFragment]. */
class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val newLength: Int get() = newFragment.length
}

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}
}
