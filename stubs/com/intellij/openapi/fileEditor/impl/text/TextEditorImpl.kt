// Plain stand-in for the IDE platform host: a file editor showing an editor on the file's text.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class TextEditorImpl(val file: VirtualFile, override val editor: Editor) : TextEditor, UserDataHolder by UserDataHolderBase()
