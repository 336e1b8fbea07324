// Plain stand-in for the IDE platform host: a document holding its text for real.
package com.intellij.openapi.editor

open class Document(text: CharSequence = "") {
  private val content = StringBuilder(text)

  val text: String
    get() = content.toString()

  val textLength: Int
    get() = content.length

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    content.replace(startOffset, endOffset, s.toString())
  }

  fun setText(text: CharSequence) = replaceString(0, content.length, text)

  override fun toString(): String = "Document(${content.length} chars)"
}
