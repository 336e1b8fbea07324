package com.jetbrains.rdclient.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.tracing.SyncEventsLogger

private val LOG = logger<ConflictTracker>()

/** Counts the changes a rebase session of [type] could not move, and reports them. */
class ConflictTracker(private val type: SyncEventsLogger.RebaseSessionType) {
  private val conflicts = ArrayList<RdDocumentChange>()

  fun conflict(change: RdDocumentChange) {
    conflicts.add(change)
  }

  fun reportSummary() {
    if (conflicts.isNotEmpty()) LOG.warn("$type rebase dropped ${conflicts.size} conflicting change(s): $conflicts")
  }
}

/** Records caret offsets that a rebase moved, and reports them with the conflicts. */
class CaretMovementTracker {
  private val movements = ArrayList<Pair<Int, Int>>()

  fun moved(from: Int, to: Int) {
    if (from != to) movements.add(from to to)
  }

  fun reportAllMovements(conflictTracker: ConflictTracker) {
    if (movements.isNotEmpty()) LOG.debug("Rebase moved carets $movements")
  }
}
