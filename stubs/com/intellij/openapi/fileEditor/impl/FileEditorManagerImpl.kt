// Plain stand-in for the IDE platform host: the file editor manager keeps its tabs in memory, in
// one window (no splits, no focus); selecting a tab whose editor differs from the selected one
// publishes selectionChanged on the project's message bus.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JPanel

/** The editors of one file in one tab, with their tab names and the components above and below them. */
class EditorComposite(val file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) : FileEditorComposite, Disposable {
  override val allEditorsWithProviders = editorsWithProviders.toMutableList()
  override val allEditors: List<FileEditor> get() = allEditorsWithProviders.map { it.fileEditor }
  val component: JComponent = JPanel()
  val displayNames = HashMap<FileEditor, String>()
  val topComponents = ArrayList<Pair<FileEditor, JComponent>>()
  val bottomComponents = ArrayList<Pair<FileEditor, JComponent>>()

  fun addEditor(editor: FileEditor, provider: FileEditorProvider) {
    allEditorsWithProviders += FileEditorWithProvider(editor, provider)
  }

  fun setDisplayName(editor: FileEditor, name: String) {
    displayNames[editor] = name
  }

  fun addTopComponent(editor: FileEditor, component: JComponent) = topComponents.add(editor to component)
  fun addBottomComponent(editor: FileEditor, component: JComponent) = bottomComponents.add(editor to component)
  fun removeTopComponent(editor: FileEditor, component: JComponent) = topComponents.remove(editor to component)
  fun removeBottomComponent(editor: FileEditor, component: JComponent) = bottomComponents.remove(editor to component)

  override fun dispose() = Unit
}

class EditorCompositeModel(val editorsWithProviders: List<FileEditorWithProvider>, val state: Any?)

class EditorWindow {
  internal val tabs = ArrayList<EditorComposite>()
  internal var selected: EditorComposite? = null

  fun composites(): List<EditorComposite> = tabs.toList()
}

data class FileEditorOpenOptions(val selectAsCurrent: Boolean = true, val requestFocus: Boolean = false)

open class FileEditorManagerImpl(override val project: Project) : FileEditorManager() {
  enum class OpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

  val windows = listOf(EditorWindow())

  /** The first editor of the selected tab. */
  val selectedEditor: FileEditor? get() = windows[0].selected?.allEditors?.firstOrNull()

  fun getAllComposites(file: VirtualFile): List<EditorComposite> = windows.flatMap { it.composites() }.filter { it.file == file }

  /** Brings up the file's tab, as a user choosing it does. */
  fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions): FileEditorComposite =
    getAllComposites(file).first().also { if (options.selectAsCurrent) select(it) }

  fun closeFile(file: VirtualFile, moveFocus: Boolean, closeAllCopies: Boolean) = getAllComposites(file).forEach(::closeFile)

  /** Closes the tab, selects the last one left if it was selected, and disposes of the composite. */
  fun closeFile(composite: EditorComposite) {
    val window = windows[0]
    window.tabs.remove(composite)
    if (window.selected === composite) select(window.tabs.lastOrNull())
    Disposer.dispose(composite)
  }

  /** Adds the tab; it is selected if asked or if no tab is. */
  protected fun addComposite(composite: EditorComposite, selectAsCurrent: Boolean) {
    windows[0].tabs += composite
    if (selectAsCurrent || windows[0].selected == null) select(composite)
  }

  private fun select(composite: EditorComposite?) {
    val oldEditor = selectedEditor
    windows[0].selected = composite
    val newEditor = selectedEditor
    if (oldEditor !== newEditor) {
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        .selectionChanged(FileEditorManagerEvent(this, composite?.file, oldEditor, newEditor))
    }
  }
}
