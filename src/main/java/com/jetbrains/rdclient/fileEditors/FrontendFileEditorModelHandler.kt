/*
 * Turns backend file editor models into frontend file editors. Handlers registered on the
 * extension point are asked whether they accept a model, and one that does creates the editor and
 * its provider. The text handler makes no editor of its own; it wraps the one the text control
 * host already bound for the model's text control.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.editors.FrontendTextControlHost

/** Makes the frontend editor of a backend editor model it accepts; the editor lives for the given lifetime. */
interface FrontendFileEditorModelHandler {
  companion object {
    val EP = ExtensionPointName<FrontendFileEditorModelHandler>("com.intellij.rdclient.fileEditorModelHandler")
  }

  fun accept(project: Project, file: VirtualFile, model: FileEditorModel): Boolean

  fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider
}

/** A text editor model gets the editor bound to its text control. */
class FrontendTextEditorModelHandler : FrontendFileEditorModelHandler, FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile, model: FileEditorModel) = model is TextEditorModel

  override fun createEditorWithProvider(project: Project, lifetime: Lifetime, file: VirtualFile, model: FileEditorModel): FileEditorWithProvider {
    val host = FrontendTextControlHost.getInstance(project.frontendProjectSession.appSession)
    // The !! throws when the host has no editor for that text control, for instance when binding
    // skipped it for lack of a document or project. The handler itself serves as the provider.
    return FileEditorWithProvider(TextEditorImpl(file, host.getEditor((model as TextEditorModel).textControlId)!!), this)
  }
}
