// Plain stand-in for the IDE platform host: a document holding its text for real, telling its
// listeners of each change, optionally as a cyclic buffer that drops its oldest text.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import java.util.concurrent.CopyOnWriteArrayList

open class Document(text: CharSequence = "") {
  private val content = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private var cyclicBufferSize = 0

  val text: String
    get() = content.toString()

  val textLength: Int
    get() = content.length

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    content.replace(startOffset, endOffset, s.toString())
    listeners.forEach { it.documentChanged(event) }
    if (cyclicBufferSize in 1 until content.length) replaceString(0, content.length - cyclicBufferSize, "")
  }

  fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  /** Keeps only the last [size] characters; 0 keeps all. */
  fun setCyclicBufferSize(size: Int) {
    cyclicBufferSize = size
  }

  fun setText(text: CharSequence) = replaceString(0, content.length, text)

  override fun toString(): String = "Document(${content.length} chars)"
}
