// Plain stand-in for the IDE platform host: an editor's fold regions, in memory, at most one per
// range, and the keys of the regions the host restores before the backend's foldings come.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicBoolean

object FoldingKeys {
  @JvmField
  val ZOMBIE_REGION_KEY = Key.create<Boolean>("ZOMBIE_REGION_KEY")
  @JvmField
  val AUTO_CREATED_ZOMBIE = Key.create<Boolean>("AUTO_CREATED_ZOMBIE")
}

class FoldingModelImpl(private val editor: Editor) : FoldingModel {
  private val regions = ArrayList<FoldRegion>()

  /** Raised when restored zombie regions wait for the backend's first foldings. */
  val isAutoCreatedZombieRaised = AtomicBoolean()

  val allFoldRegions: List<FoldRegion> get() = regions.toList()

  /** Null if a region of that range is already there. */
  fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion? {
    if (getFoldRegion(startOffset, endOffset) != null) return null
    return FoldRegion(editor, startOffset, endOffset, placeholder, group, neverExpands).also { regions.add(it) }
  }

  fun removeFoldRegion(region: FoldRegion) {
    if (regions.remove(region)) region.isValid = false
  }

  fun getFoldRegion(startOffset: Int, endOffset: Int): FoldRegion? =
    regions.firstOrNull { it.startOffset == startOffset && it.endOffset == endOffset }

  fun getGroupedRegions(group: FoldingGroup): List<FoldRegion> = regions.filter { it.group == group }

  /** With nothing drawn and no caret to keep visible, the operation just runs. */
  fun runBatchFoldingOperationDoNotCollapseCaret(operation: () -> Unit) = operation()
}
