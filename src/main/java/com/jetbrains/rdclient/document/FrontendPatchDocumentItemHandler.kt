/*
 * Applies document patch items to per-document PatchEngineDocumentSynchronizer instances found
 * through the session's FrontendDocumentHost. validate compares the synchronizer's version with
 * the version the patch expects. update moves that version forward on perform or resets it on
 * rollback. apply edits the document according to the operation type: it reverses changes on
 * rollback, records the original item in the context's rebase session, and on redo replays it
 * against the current version. Documents that were recently closed, or that have no patch-engine
 * synchronizer, are skipped.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.editor.reverse
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

/**
 * Trace messages are built only after an isTraceEnabled check, so item printing costs nothing when
 * tracing is off.
 */
private val logger = logger<FrontendPatchDocumentItemHandler>()

/**
 * Applies document patch items and version updates to the frontend document synchronizers.
 */
class FrontendPatchDocumentItemHandler :
  FrontendRdPatchItemHandler<RdPatchDocumentVersion, RdDocumentChangeBase> {
  // Fails only when a synchronizer exists and its version differs from the patch's expected one,
  // for example local 5 against expected 4.
  override fun validate(version: RdPatchDocumentVersion, context: FrontendRdPatchHandlerContext): Boolean {
    val local = getDocumentSynchronizer(version.id as RdDocumentId, context.session) ?: return true
    // document was already closed by another rpc request
    if (local.version != version.version) {
      logger.error("Not matched versions for ${version.id} documentId, actual: ${local.version}, expected: ${version.version}")
      return false
    }
    return true
  }

  override fun update(version: RdPatchDocumentVersion, context: FrontendRdPatchHandlerContext) {
    if (logger.isTraceEnabled) {
      logger.trace("Update document version: ${version.id} to ${version.version} with operation type ${context.operation}")
    }

    val documentSync = getDocumentSynchronizer(version.id as RdDocumentId, context.session) ?: return

    // Undo and redo kinds leave the version alone, because the version changes only on perform and
    // rollback.
    when (context.operation) {
      is PatchItemOperationType.SoftRollback,
      is PatchItemOperationType.Rollback -> {
        documentSync.resetVersion(version.version)
      }
      is PatchItemOperationType.SoftPerform,
      is PatchItemOperationType.Perform -> {
        documentSync.updateLastKnownVersion(version.version)
      }
      is PatchItemOperationType.Undo,
      is PatchItemOperationType.SoftUndo,
      is PatchItemOperationType.SoftRedo,
      is PatchItemOperationType.Redo,
        -> {} // do nothing
    }
  }

  override suspend fun apply(item: RdDocumentChangeBase, context: FrontendRdPatchHandlerContext) {
    val operation = context.operation
    if (logger.isTraceEnabled) {
      logger.trace("Apply document step: ${item.printToString()} with operation type $operation")
    }

    val documentSync = getDocumentSynchronizer(item.documentId, context.session)
    if (documentSync == null) {
      if (logger.isTraceEnabled) {
        logger.trace("Document synchronizer not found for ${item.documentId}: can not apply change: ${item.printToString()}")
      }
      return
    }

    // SoftRollback touches nothing. SoftRedo and SoftPerform only update the document log, and
    // SoftPerform also advances the version. Undo, SoftUndo and Perform fall to the else branch
    // and apply the item unchanged.
    val changeToApply = when (operation) {
      is PatchItemOperationType.SoftRollback -> return
      is PatchItemOperationType.Rollback -> when (item) {
        //for rollback no need to rebase
        is RdResetDocumentChange -> RdResetDocumentChange(item.text, item.documentId, item.oldVersion, item.newVersion)
        is RdDocumentChange -> item.reverse()
        else -> throw IllegalStateException("${item::class.java} is not supported for revert operation")
      }
      is PatchItemOperationType.SoftRedo -> {
        documentSync.updateDocumentLog(item, true)
        return
      }
      is PatchItemOperationType.SoftPerform -> {
        documentSync.updateDocumentLog(item, false)
        documentSync.updateLastKnownVersion(item.newVersion)
        return
      }

      is PatchItemOperationType.Redo -> when (item) {
        is RdResetDocumentChange -> item
        is RdDocumentChange -> {
          // The recorded change is replayed against the synchronizer's current version, so its
          // offsets match the current text.
          val changeRebased = context.rebaseSession.replay(item, documentSync.version)
          // If any of these three fields comes back as -1, the redo is skipped with a warning and
          // the document is not changed.
          if ((changeRebased.offset == -1) || (changeRebased.moveOffset == -1) || changeRebased.oldDocumentLength == -1) {
            logger.warn("Can't redo change for ${item.documentId.toDebugString()}: ${item.printToString()}")
            return
          }

          // This check runs only when JVM assertions are enabled.
          assert(documentSync.document.textLength == changeRebased.oldDocumentLength) {
            "Document length ${documentSync.document.textLength} does not match with expected change length ${changeRebased.oldDocumentLength}"
          }

          changeRebased
        }
        else -> throw IllegalStateException("${item::class.java} is not supported for redo operation")
      }
      else -> item
    }

    // The second argument is true only for Redo.
    documentSync.receiveDocumentChange(changeToApply, operation is PatchItemOperationType.Redo)

    // Only Perform advances the last known version here; Undo and Redo leave it unchanged.
    if (operation is PatchItemOperationType.Perform) {
      documentSync.updateLastKnownVersion(item.newVersion)
    }

    if (operation == PatchItemOperationType.Rollback) {
      // The original item is recorded, not its reversal, so a later Redo replays the forward
      // change.
      context.rebaseSession.record(item)
    }

    if (logger.isTraceEnabled) {
      logger.trace("Change ${changeToApply.printToString()} from operation type $operation was applied. New document length: ${documentSync.document.textLength}")
    }
  }

  // Returns null both for recently closed documents and when the host's synchronizer is missing or
  // is not a PatchEngineDocumentSynchronizer.
  private fun getDocumentSynchronizer(id: RdDocumentId, session: ClientAppSession): PatchEngineDocumentSynchronizer? {
    val documentHost = FrontendDocumentHost.getInstance(session)
    if (documentHost.isRecentlyClosed(id)) {
      if (logger.isTraceEnabled) {
        logger.trace("Do not promote document version for a recently closed document (it is an expected race case); document: $id")
      }
      return null
    }

    return documentHost.getSynchronizer(id) as? PatchEngineDocumentSynchronizer
  }
}
