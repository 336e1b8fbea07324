// Plain stand-in for the IDE platform host: fold regions of an editor, with their placeholder,
// group, expanded state and user data, and groups of regions that fold together.
package com.intellij.openapi.editor

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

interface FoldingModel

class FoldRegion(
  val editor: Editor,
  val startOffset: Int,
  val endOffset: Int,
  val placeholderText: String,
  val group: FoldingGroup?,
  private val neverExpands: Boolean,
) : UserDataHolder by UserDataHolderBase() {
  var isExpanded = true

  /** False once the region is removed from its folding model. */
  var isValid = true
    internal set

  val textRange: TextRange get() = TextRange(startOffset, endOffset)

  fun shouldNeverExpand() = neverExpands
}

class FoldingGroup private constructor(private val name: String) {
  companion object {
    @JvmStatic
    fun newGroup(name: String) = FoldingGroup(name)
  }

  override fun toString() = name
}

interface CustomFoldRegion {
  companion object {
    /** Marks a region the frontend owns, which backend foldings must leave alone. */
    @JvmField
    val IMMUTABLE_FOLD_REGION = Key.create<Boolean>("IMMUTABLE_FOLD_REGION")
  }
}
