package com.jetbrains.rdclient.requests

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.actions.ActionCallStrategy.FrontendSpeculativeWithBackendCheck
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.dataContext
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpeculativeActionTest {
  /**
   * Left unbound so that calls wait until a test binds the backend.
   */
  private val connection = TestConnection(bound = false)
  private val backend = connection.backend
  /**
   * The backend's copy and the frontend's copy both start as "abcd" at version 0.
   */
  private val documentId = onEdt { backend.openDocument(1, "abcd") }
  private val synchronizer = FrontendDocumentHost.getInstance(connection.session).getSynchronizer(documentId) as PatchEngineDocumentSynchronizer
  private val project = connection.openProject()
  /**
   * Requests whose speculative edit a rebase undid, in order.
   */
  private val undone = ArrayList<FrontendAsyncRequest>()

  init {
    // The listener is set through the helper's type, so it is shared across tests; close puts it
    // back to null.
    FrontendAsyncRequestExecutorHelper.rebaseListener = object : FrontendAsyncRequestExecutorHelper.RebaseListener {
      override fun undo(request: FrontendAsyncRequest) {
        undone.add(request)
      }

      override fun redo() {}
    }
  }

  @AfterEach
  fun close() {
    // Cleared before the connection closes, so later tests see no listener from this one.
    FrontendAsyncRequestExecutorHelper.rebaseListener = null
    connection.close()
  }

  private fun typeSpeculatively(offset: Int, text: String) = onEdt {
    val typing = object : AnAction() {
      // Inserts the text at the offset without replacing anything.
      override fun actionPerformed(e: AnActionEvent) = synchronizer.document.replaceString(offset, offset, text)
    }
    // The editor is built on the synchronizer's own document, so the edit lands in the
    // synchronized copy.
    val context = dataContext(PlatformDataKeys.PROJECT to project, PlatformDataKeys.EDITOR to EditorImpl(synchronizer.document, project))
    // Performed with the speculative strategy: the edit happens now, and the backend is asked to
    // check it.
    ActionManagerImpl.doPerformActionOrShowPopup(BackendDelegatingAction("Type", typing, FrontendSpeculativeWithBackendCheck),
                                                 AnActionEvent(context, Presentation(), "EditorToolbar"), null)
  }

  /**
   * When the call arrives, the backend makes its own insertion and answers with that patch,
   * raising its version by one.
   */
  private fun backendTypes(offset: Int, text: String) =
    backend.onRequest(RdCallActionRequest::class.java) { backend.edit(documentId, offset, 0, text) }

  @Test
  fun `a speculative edit is undone for a conflicting backend edit, redone over it and completed virtually by an equal answer`() {
    // Not bound yet, so the call waits while the backend edits.
    typeSpeculatively(1, "!")
    // The backend's ">" at 3 is based on version 0. So the pending "!" is undone, the patch turns
    // "abcd" into "abc>d", and "!" is redone at 1.
    onEdt { backend.sendPatch(backend.edit(documentId, 3, 0, ">")) }
    assertEquals("a!bc>d", synchronizer.document.text)
    assertEquals("#0 Call action Type", undone.single().toString())

    // The backend will apply "!" at 1 to "abc>d", giving the same text the frontend already has.
    backendTypes(1, "!")
    onEdt { backend.bind() }
    assertEquals("a!bc>d", backend.text(documentId))
    assertEquals("a!bc>d", synchronizer.document.text)
    // Version 2 comes from the ">" patch plus the backend's answer; the equal answer causes no
    // further undo.
    assertEquals(RdDocumentVersion(2), synchronizer.version)
    assertEquals(1, undone.size)
    // Nothing is left waiting for the backend.
    assertTrue((FrontendAsyncRequestExecutor.getInstance(connection.session) as FrontendAsyncRequestExecutorImpl).isRequestQueueEmpty())
  }

  @Test
  fun `a different answer replaces the speculative edit`() {
    onEdt { backend.bind() }
    // Already bound, so the call goes out at once, and the backend inserts "?" instead.
    backendTypes(1, "?")
    typeSpeculatively(1, "!")
    // "!" is gone and "?" stands at 1, at the backend's version 1.
    assertEquals("a?bcd", synchronizer.document.text)
    assertEquals(RdDocumentVersion(1), synchronizer.version)
  }
}
