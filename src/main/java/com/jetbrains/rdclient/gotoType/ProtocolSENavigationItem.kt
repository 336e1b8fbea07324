/*
 * Turns a search result's name range into the offset and text range used for code preview, passing
 * the other constructor arguments to the base item unchanged; with no name range the offset is 0
 * and the range is empty.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup

open class ProtocolSENavigationItem(
  myProject: Project,
  gotoHostPopup: GotoPopupSession,
  searchPopup: SearchPopup,
  override val pattern: String,
  searchItemData: SearchItemData,
  vFile: VirtualFile?,
  rendererData: ProtocolNavigationItemRendererData,
) : ProtocolNavigationItem(searchItemData, searchPopup, myProject, gotoHostPopup, vFile, rendererData) {

  override fun getTextOffset() = searchItemData.nameRangeForCodePreview?.startOffset ?: 0

  override fun getTextRange(): TextRange {
    val range = searchItemData.nameRangeForCodePreview?.let { rdRange ->
      val startOffset = rdRange.startOffset
      val endOffset = rdRange.endOffset
      // Both bounds must be non-negative; a range like (-1, 5) is dropped and falls back to the
      // empty range.
      if (startOffset >= 0 && endOffset >= 0)
        TextRange(rdRange.startOffset, rdRange.endOffset)
      else null
    }
    return range ?: TextRange.EMPTY_RANGE
  }
}
