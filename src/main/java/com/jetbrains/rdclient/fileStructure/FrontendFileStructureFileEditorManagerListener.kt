/*
 * Refreshes the backend code structure tree model with the last stored structure data whenever a
 * text editor becomes selected, keyed by that editor's document id.
 */
package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.services.IdeBackend

private class FrontendFileStructureFileEditorManagerListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    // Non-text editors, or a selection of nothing, end here and leave the model untouched.
    val editor = event.newEditor as? TextEditor ?: return
    val id = editor.editor.getTextControlId()?.documentId ?: return
    val ide = IdeBackend.getInstance(project)
    val model = ide.codeStructureTreeModel
    // With no stored structure data yet, no update happens.
    val data = FrontendFileStructureHost.getInstance(project).getLastStructureData(ide) ?: return
    updateFileStructureModel(model, data, id, project)
  }
}
