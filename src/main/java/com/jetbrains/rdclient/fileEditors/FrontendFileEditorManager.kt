package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * The project's file editor manager; it also opens composites of editors made for the backend.
 * With one window and no focus, the open mode, singleton, pinned and focus hints are not acted on.
 */
class FrontendFileEditorManager(project: Project) : FileEditorManagerImpl(project) {
  companion object {
    fun getInstance(project: Project): FrontendFileEditorManager = FileEditorManager.getInstance(project) as FrontendFileEditorManager
  }

  fun openFileFromBackend(
    file: VirtualFile,
    editorsWithProviders: List<FileEditorWithProvider>,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean,
    onCreated: (EditorComposite) -> Unit,
  ): FileEditorComposite {
    val composite = EditorComposite(file, editorsWithProviders)
    addComposite(composite, selectAsCurrent)
    onCreated(composite)
    return composite
  }

  /** The tab opens once [model] gives the editors, so that its selection names an editor. */
  fun openFileFromBackendDeferred(
    file: VirtualFile,
    scope: CoroutineScope,
    model: Flow<EditorCompositeModel>,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean,
    onComposite: suspend (EditorComposite) -> Unit,
  ): FileEditorComposite {
    val composite = EditorComposite(file, emptyList())
    scope.launch {
      model.collect { it.editorsWithProviders.forEach { editor -> composite.addEditor(editor.fileEditor, editor.provider) } }
      addComposite(composite, selectAsCurrent)
      onComposite(composite)
    }
    return composite
  }
}
