/*
 * Checks how the frontend applies backend patches to a synchronized document. Patches sent by the
 * connection's backend change the text and raise the synchronizer's version. Patches that expect a
 * different version, or that target a closed document, leave the text alone. The apply helper
 * calls FrontendPatchEngine.applyPatch directly with a chosen operation, so rollback, redo and
 * soft perform can be checked as well. Each call runs in a rebase session, or in a fresh empty one
 * when none is given.
 */
package com.jetbrains.rdclient.document

import com.jetbrains.rd.ide.document.DocumentSynchronizerListeners
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.tracing.SyncEventsLogger
import com.jetbrains.rdclient.diagnostics.CaretMovementTracker
import com.jetbrains.rdclient.diagnostics.ConflictTracker
import com.jetbrains.rdclient.engine.FrontendPatchEngine
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FrontendPatchDocumentItemHandlerTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val documentId = onEdt { backend.openDocument(1, "hello world") }
  /**
   * The cast gives access to version and documentLog, which the assertions read.
   */
  private val synchronizer = FrontendDocumentHost.getInstance(connection.session).getSynchronizer(documentId) as PatchEngineDocumentSynchronizer

  @AfterEach
  fun close() = connection.close()

  @Test
  fun `backend patches change the text and the version`() {
    // Inserting "," at offset 5 gives "hello, world" and moves the version from 0 to 1.
    onEdt { backend.sendPatch(backend.edit(documentId, 5, 0, ",")) }
    assertEquals("hello, world", synchronizer.document.text)
    assertEquals(RdDocumentVersion(1), synchronizer.version)
  }

  @Test
  fun `patches sent together are applied in the order they were sent`() {
    onEdt {
      // The three patches build on each other: "goodbye world", then "goodbye, world", then the
      // first character replaced to give "Goodbye, world". Any other order would give a different
      // text.
      backend.sendPatch(backend.edit(documentId, 0, 5, "goodbye"))
      backend.sendPatch(backend.edit(documentId, 7, 0, ","))
      backend.sendPatch(backend.edit(documentId, 0, 1, "G"))
    }
    // The frontend text must also match the backend's own copy.
    assertEquals(backend.text(documentId), synchronizer.document.text)
    assertEquals("Goodbye, world", synchronizer.document.text)
  }

  @Test
  fun `a patch expecting another version is rejected`() {
    val stale = backend.edit(documentId, 0, 5, "bye")
    // The patch claims version 7 while the document is at 0, so it is dropped and the version
    // stays at 0.
    val patch = stale.copy(expectedItemVersions = listOf(RdPatchDocumentVersion(documentId, RdDocumentVersion(7))))
    onEdt { backend.sendPatch(patch) }
    assertEquals("hello world", synchronizer.document.text)
    assertEquals(RdDocumentVersion(0), synchronizer.version)
  }

  @Test
  fun `a change for a closed document is skipped`() {
    val patch = backend.edit(documentId, 0, 5, "bye")
    onEdt {
      // The document closes before the patch is sent, so the patch finds it among the recently
      // closed ones.
      backend.closeDocument(documentId)
      backend.sendPatch(patch)
    }
    assertTrue(FrontendDocumentHost.getInstance(connection.session).isRecentlyClosed(documentId))
    assertEquals("hello world", synchronizer.document.text)
  }

  @Test
  fun `rollback applies the reverse and records it, redo replays it rebased`() {
    // A frontend change, so the backend's copy stays as it was.
    val change = RdDocumentChange(documentId, RdDocumentVersion(0), RdDocumentVersion(1), 11, "", "!", 11, 12)
    // Inserts "!" at offset 11, the end of "hello world", moving the document from version 0 to 1.
    val insert = RdPatch(listOf(RdPatchDocumentVersion(documentId, change.oldVersion)), listOf(RdPatchDocumentVersion(documentId, change.newVersion)), listOf(change))
    val rebase = FrontendRebaseSession.createEmpty(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE,
                                                   ConflictTracker(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE), CaretMovementTracker())
    onEdt {
      val listeners = DocumentSynchronizerListeners.getInstance(connection.session)
      // The rebase session is added as a synchronizer listener so it records the rollback. It is
      // removed again before the EDT block ends.
      listeners.addListener(rebase)
      apply(insert, PatchItemOperationType.Perform, rebase)
      // Rollback applies the reverse of the insert, bringing the text and the version back to 0.
      apply(insert, PatchItemOperationType.Rollback, rebase)
      assertEquals("hello world", synchronizer.document.text)
      assertEquals(RdDocumentVersion(0), synchronizer.version)

      apply(backend.edit(documentId, 0, 0, ">> "), PatchItemOperationType.Perform, rebase)
      // After the backend prefixes ">> ", redo replays the insert shifted by three characters,
      // from 11 to 14. That is the new end, giving ">> hello world!".
      apply(insert, PatchItemOperationType.Redo, rebase)
      listeners.removeListener(rebase)
    }
    assertEquals(">> hello world!", synchronizer.document.text)
  }

  @Test
  fun `soft perform only updates the log and the version`() {
    val patch = backend.edit(documentId, 0, 5, "bye")
    // SoftPerform logs the patch items and sets the version to 1, but the text keeps "hello".
    onEdt { apply(patch, PatchItemOperationType.SoftPerform, null) }
    assertEquals("hello world", synchronizer.document.text)
    assertEquals(RdDocumentVersion(1), synchronizer.version)
    assertEquals(patch.items, synchronizer.documentLog.map { it.first })
  }

  private fun apply(patch: RdPatch, operation: PatchItemOperationType, rebase: FrontendRebaseSession?) {
    // Without a given session, a fresh empty one is made for each call, so separate calls share no
    // rebase state.
    val session = rebase ?: FrontendRebaseSession.createEmpty(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE,
                                                              ConflictTracker(SyncEventsLogger.RebaseSessionType.BACKEND_CHANGE), CaretMovementTracker())
    FrontendPatchEngine.applyPatch(patch, operation, connection.session, null, session)
  }
}
