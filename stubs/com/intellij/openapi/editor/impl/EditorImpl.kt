// Plain stand-in for the IDE platform host: the editor implementation, state in memory only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

open class EditorImpl(override val document: Document, override val project: Project?) : Editor, UserDataHolder by UserDataHolderBase() {
  override val caretModel = CaretModel(this)
}
