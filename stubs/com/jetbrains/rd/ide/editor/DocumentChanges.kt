// Small working replacement for the protocol-side editor utilities: the inverse of a change.
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdDocumentChange

fun RdDocumentChange.reverse(): RdDocumentChange = RdDocumentChange(
  documentId, newVersion, oldVersion, offset, newText, oldText,
  oldDocumentLength - oldText.length + newText.length, offset + oldText.length,
)
