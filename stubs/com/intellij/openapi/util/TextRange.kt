// Plain stand-in for the IDE platform host: a range of offsets, end exclusive.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  companion object {
    @JvmField
    val EMPTY_RANGE = TextRange(0, 0)
  }

  val length: Int get() = endOffset - startOffset

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
}
