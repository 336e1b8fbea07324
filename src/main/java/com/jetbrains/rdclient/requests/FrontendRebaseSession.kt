package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.document.DocumentSynchronizerListener
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rd.tracing.SyncEventsLogger
import java.util.IdentityHashMap

/**
 * One round of rebasing. It records rolled back document changes and the document changes that
 * follow them, so that a redo can be moved over those.
 */
class FrontendRebaseSession private constructor(
  val type: SyncEventsLogger.RebaseSessionType,
  val conflictTracker: ConflictTracker,
  val caretMovementTracker: CaretMovementTracker,
) : DocumentSynchronizerListener {
  companion object {
    fun createEmpty(type: SyncEventsLogger.RebaseSessionType, conflictTracker: ConflictTracker, caretMovementTracker: CaretMovementTracker) =
      FrontendRebaseSession(type, conflictTracker, caretMovementTracker)
  }

  private val changesSinceRecorded = IdentityHashMap<RdDocumentChange, MutableList<RdDocumentChangeBase>>()

  fun record(item: RdPatchItem) {
    if (item is RdDocumentChange) changesSinceRecorded[item] = ArrayList()
  }

  override fun documentChanged(synchronizer: PatchEngineDocumentSynchronizer, change: RdDocumentChangeBase) {
    for ((recorded, changes) in changesSinceRecorded) {
      if (recorded.documentId == change.documentId) changes.add(change)
    }
  }

  /**
   * Moves [change] over the changes made to its document since it was recorded. Offsets of -1
   * mean that one of them overlapped it or replaced the whole text.
   */
  fun replay(change: RdDocumentChange, version: AbstractDocumentVersion): RdDocumentChange {
    var offset = change.offset
    var length = change.oldDocumentLength
    for (other in changesSinceRecorded.remove(change).orEmpty()) {
      if (other !is RdDocumentChange) return change.copy(offset = -1, moveOffset = -1, oldDocumentLength = -1)
      val delta = other.newText.length - other.oldText.length
      when {
        other.offset + other.oldText.length <= offset -> offset += delta
        other.offset >= offset + change.oldText.length -> {}
        else -> {
          conflictTracker.conflict(change)
          return change.copy(offset = -1, moveOffset = -1, oldDocumentLength = -1)
        }
      }
      length += delta
    }
    caretMovementTracker.moved(change.moveOffset, change.moveOffset + offset - change.offset)
    return change.copy(oldVersion = version, offset = offset, moveOffset = change.moveOffset + offset - change.offset, oldDocumentLength = length)
  }
}
