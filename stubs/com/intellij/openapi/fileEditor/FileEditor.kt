// Plain stand-in for the IDE platform host: file editors, their composites (one tab each), the
// project's file editor manager and the listeners it tells of opened files and selection changes.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/**
 * Unlike the platform's FileEditor, which also gives a component, name and validity and is
 * disposable, this stub asks only for user data.
 */
interface FileEditor : UserDataHolder

interface TextEditor : FileEditor {
  val editor: Editor
}

/** What made an editor. */
interface FileEditorProvider

interface FileEditorComposite {
  val allEditors: List<FileEditor>
  val allEditorsWithProviders: List<FileEditorWithProvider>
}

abstract class FileEditorManager {
  abstract val project: Project

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}

/**
 * Unlike the platform's event, this stub carries no old file, so a listener can read only the new
 * file and both editors.
 */
class FileEditorManagerEvent(val manager: FileEditorManager, val newFile: VirtualFile?, val oldEditor: FileEditor?, val newEditor: FileEditor?)

interface FileEditorManagerListener {
  fun selectionChanged(event: FileEditorManagerEvent) {}

  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}

  @Deprecated("Use fileOpenedSync")
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    val FILE_EDITOR_MANAGER = Topic.create("file editor events", FileEditorManagerListener::class.java)
  }
}

interface FileOpenedSyncListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {}

  companion object {
    val TOPIC = Topic.create("file opened", FileOpenedSyncListener::class.java)
  }
}
