/*
 * Carries the backend call of a frontend action whose document edits the frontend has already
 * made, and takes those edits back or redoes them when the rebase session asks. Both undo and redo
 * go through FrontendPatchEngine with a patch built from the current documentChanges. A virtual
 * redo only restamps the versions of the changes it keeps. A real redo keeps the changes the
 * synchronizers report while it runs. After each redo the patch is rebuilt from the changes then
 * held, and later undos use that patch.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizerListener
import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.engine.FrontendPatchEngine
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType

/**
 * The backend call of a frontend action that already made its [documentChanges]; they are taken
 * back and redone through the patch engine, so the rebase session moves them over backend changes.
 */
class FrontendSpeculativeActionRequest(
  private val session: ClientAppSession,
  private val call: FrontendCallActionRequest,
  changes: List<RdDocumentChange>,
) : FrontendAsyncRequestWithImmediateResult() {
  override var documentChanges: List<RdDocumentChange> = changes
    private set

  // The rebase session knows rolled back changes by identity, so a redo hands on the same patch.
  private var patch = patchOf(changes)

  /**
   * Computed again on each read, one id per document however many changes that document has.
   */
  override val affectedItemIds: Set<Any> get() = documentChanges.mapTo(HashSet()) { it.documentId }

  override fun createModel(): RdRequest = call.createModel()

  override fun undo(context: FrontendRebaseSession, virtually: Boolean) {
    // The virtually flag only picks the soft kind of the same operation; the patch is the same
    // either way.
    val operation = if (virtually) PatchItemOperationType.SoftRollback else PatchItemOperationType.Rollback
    FrontendPatchEngine.applyPatch(patch, operation, session, this, context)
  }

  override fun redo(context: FrontendRebaseSession, virtually: Boolean) {
    if (virtually) {
      FrontendPatchEngine.applyPatch(patch, PatchItemOperationType.SoftRedo, session, this, context)
      // Backend changes applied virtually meanwhile moved the versions the changes stand on.
      documentChanges = documentChanges.map { it.copy(oldVersion = versionOf(it), newVersion = versionOf(it)) }
    } else {
      val redone = ArrayList<RdDocumentChange>()
      // Only RdDocumentChange events are kept; other synchronizer events during the redo are
      // ignored.
      val listener = DocumentSynchronizerListener { _, change -> if (change is RdDocumentChange) redone.add(change) }
      DocumentSynchronizerListeners.getInstance(session).addListener(listener)
      try {
        FrontendPatchEngine.applyPatch(patch, PatchItemOperationType.Redo, session, this, context)
      } finally {
        DocumentSynchronizerListeners.getInstance(session).removeListener(listener)
      }
      documentChanges = redone
    }
    patch = patchOf(documentChanges)
  }

  private fun versionOf(change: RdDocumentChange) =
    (FrontendDocumentHost.getInstance(session).getSynchronizer(change.documentId) as? PatchEngineDocumentSynchronizer)?.version ?: change.oldVersion

  /**
   * Gives one version entry per document, taken from that document's first change. For example,
   * changes [doc1 at v3, doc1 at v4, doc2 at v7] give versions [(doc1, 3), (doc2, 7)]; no changes
   * give an empty patch.
   */
  private fun patchOf(changes: List<RdDocumentChange>) =
    RdPatch(changes.distinctBy { it.documentId }.map { RdPatchDocumentVersion(it.documentId, it.oldVersion) }, emptyList(), changes)

  override fun debugDescription(): String = call.debugDescription()
}
