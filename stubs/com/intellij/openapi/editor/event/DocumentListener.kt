// Plain stand-in for the IDE platform host: listeners of document changes and the change they hear of.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

/** [newLength] characters were put at [offset] of [document]. */
class DocumentEvent(val document: Document, val offset: Int, val newLength: Int)

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}
}
