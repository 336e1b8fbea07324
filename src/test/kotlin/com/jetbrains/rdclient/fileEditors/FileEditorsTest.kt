/*
 * Checks how file editor composites announced by the backend become tabs in the frontend file
 * editor manager, and how changes flow back. The open helper asks the backend to open a file
 * showing one text control and returns the composite id. Deferred composites appear only once
 * initializeComposite sends their model, and never when no initialization is required. Editors in
 * a tab are tagged with an RdFileEditorId made of the composite id and the editor's index. Other
 * tests cover closing from either side, names and top components, selection events sent to the
 * backend, synchronous composite requests, and the code structure shown for the selected text
 * editor.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.StructureData
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.fileEditors.FrontendFileEditorHost.Companion.fileEditorId
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.lang.ref.WeakReference

class FileEditorsTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val project = connection.openProject("p")
  private val projectId = RdProjectId("p")
  private val manager = FrontendFileEditorManager.getInstance(project)
  private val documentId = onEdt { backend.openDocument(1, "fun a() {}\nfun b() {}") }
  private val textControl = onEdt { backend.openTextControl(projectId, documentId) }

  @AfterEach
  fun close() = connection.close()

  /**
   * Defaults to the class's text control, so most tabs show the same document.
   */
  private fun open(file: String, deferred: Boolean = false, isInitializationRequired: Boolean = true, textControl: TextControlId = this.textControl) =
    onEdt { backend.openFile(projectId, file, listOf(textControl), true, deferred, isInitializationRequired) }

  /**
   * Opens deferred and then sends the composite model right away, so the tab exists when the
   * helper returns.
   */
  private fun openDeferred(file: String) = open(file, deferred = true).also { onEdt { backend.initializeComposite(projectId, it) } }

  /**
   * single() assumes there is exactly one editor window.
   */
  private fun tabs() = manager.windows.single().composites()

  private fun tab(file: String) = tabs().single { it.file.name == file }

  private fun editorIds(file: String) = tab(file).allEditors.map { it.fileEditorId }

  @Test
  fun `an announced composite opens a tab of tagged editors, and opening it again reuses the tab`() {
    val id = open("a.kt")
    assertEquals(listOf(RdFileEditorId(id, 0)), editorIds("a.kt"))
    // The tab's text editor wraps the same editor that the text control host holds for the text
    // control.
    assertSame(FrontendTextControlHost.getInstance(connection.session).getEditor(textControl), (tab("a.kt").allEditors[0] as TextEditor).editor)
    val composite = tab("a.kt")
    // Opening an already open file returns the same composite id and keeps the single tab.
    assertEquals(id, open("a.kt"))
    assertSame(composite, tabs().single())
  }

  @Test
  fun `a deferred composite opens once its model comes, unless it needs no initialization`() {
    val id = open("a.kt", deferred = true)
    // Because it needs no initialization, b.kt never gets a tab, even after its model is sent.
    val skipped = open("b.kt", deferred = true, isInitializationRequired = false)
    assertEquals(emptyList<Any>(), tabs())
    onEdt {
      backend.initializeComposite(projectId, id)
      backend.initializeComposite(projectId, skipped)
    }
    assertEquals(listOf(RdFileEditorId(id, 0)), editorIds("a.kt"))
    assertEquals(listOf("a.kt"), tabs().map { it.file.name })
  }

  @Test
  fun `closing a tab removes its composite, and the backend closing one or a file closes its tab unless the project is closing`() {
    open("a.kt")
    val b = open("b.kt")
    open("c.kt")
    val d = open("d.kt")
    // The protocol's composite map shows what the frontend still holds after each close.
    val composites = project.frontendProjectSession.protocolModel.fileEditorsModel.composites
    onEdt { manager.closeFile(tab("a.kt")) }
    // Closing a.kt's tab on the frontend removes its entry, and b, c and d remain in the order
    // they were opened.
    assertEquals(listOf("b.kt", "c.kt", "d.kt"), composites.keys.map { it.fileId.path })
    onEdt {
      backend.closeComposite(projectId, b)
      // closeFileWithCopies closes by file path rather than by composite id.
      backend.closeFileWithCopies(projectId, "c.kt")
    }
    assertEquals(listOf("d.kt"), tabs().map { it.file.name })
    onEdt {
      // Once the project is closing, closing d's composite leaves its tab open.
      backend.closeProject(projectId)
      backend.closeComposite(projectId, d)
    }
    assertEquals(listOf("d.kt"), tabs().map { it.file.name })
  }

  @Test
  fun `editor names, top components and added editors reach the composite`() {
    val id = open("a.kt")
    val editor = RdFileEditorId(id, 0)
    onEdt {
      backend.renameEditor(editor, "A")
      backend.showComponent(editor, "banner", true, BeControl("banner"))
      backend.addEditor(id, textControl)
    }
    val composite = tab("a.kt")
    // The rename is keyed by the editor object at index 0.
    assertEquals(mapOf(composite.allEditors[0] to "A"), composite.displayNames)
    assertEquals(listOf("banner"), composite.topComponents.map { it.second.name })
    assertEquals(listOf(editor, RdFileEditorId(id, 1)), editorIds("a.kt"))
    // Showing the same component key with null removes it.
    onEdt { backend.showComponent(editor, "banner", true, null) }
    assertEquals(emptyList<Any>(), composite.topComponents)
  }

  @Test
  fun `a top component is let go when its composite closes with no remove update`() {
    val id = open("a.kt")
    onEdt { backend.showComponent(RdFileEditorId(id, 0), "banner", true, BeControl("banner")) }
    val banner = WeakReference(tab("a.kt").topComponents.single().second)
    onEdt { backend.closeComposite(projectId, id) }
    // Collects garbage up to 20 times with 50 ms pauses, stopping once the reference clears. The
    // assertion fails if the banner is still reachable after that.
    repeat(20) { if (banner.get() != null) { System.gc(); Thread.sleep(50) } }
    assertNull(banner.get())
  }

  @Test
  fun `a user selection is sent once, and selections that backend opens cause are not`() {
    val a = openDeferred("a.kt")
    val b = openDeferred("b.kt")
    // Opening a.kt again comes from the backend, so no selection is recorded.
    open("a.kt")
    assertEquals(emptyList<Any>(), backend.selections)
    onEdt { manager.openFile(tab("b.kt").file, null, FileEditorOpenOptions()) }
    // The user's switch from a to b is reported once, with origin Frontend and the old and new
    // editor ids.
    assertEquals(listOf(FileEditorManagerEventModel(OriginKind.Frontend, RdFileEditorId(a, 0), RdFileEditorId(b, 0))), backend.selections)
  }

  @Test
  fun `a composite requested from the backend is the backend's`() {
    val id = open("a.kt")
    val host = FrontendFileEditorHost.getInstance(project.frontendProjectSession)
    assertEquals(id, onEdt { host.requestCompositeFromBackendSync(RdFileId("a.kt"), project) })
    // A file that has no composite on the backend gives null.
    assertNull(onEdt { host.requestCompositeFromBackendSync(RdFileId("b.kt"), project) })
  }

  @Test
  fun `selecting a text editor shows its document's structure, and selecting another editor does not`() {
    val otherDocument = onEdt { backend.openDocument(2, "fun c() {}") }
    val otherTextControl = onEdt { backend.openTextControl(projectId, otherDocument) }
    onEdt {
      // The backend computes structure for both documents, which yields the function names a, b
      // and c.
      backend.analyzeStructure(projectId, documentId)
      backend.analyzeStructure(projectId, otherDocument)
    }
    val shown = IdeBackend.getInstance(project).codeStructureTreeModel.shown
    open("a.kt")
    assertEquals(StructureData(documentId, listOf("a", "b")), shown.value)
    open("b.kt", textControl = otherTextControl)
    assertEquals(StructureData(otherDocument, listOf("c")), shown.value)
    // An editor that is not a TextEditor, with its user data delegated to a fresh holder.
    val nonText = object : FileEditor, UserDataHolder by UserDataHolderBase() {}
    onEdt {
      // Selecting the non-text editor leaves the structure of the previous document shown.
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(FileEditorManagerEvent(manager, null, manager.selectedEditor, nonText))
    }
    assertEquals(StructureData(otherDocument, listOf("c")), shown.value)
  }
}
