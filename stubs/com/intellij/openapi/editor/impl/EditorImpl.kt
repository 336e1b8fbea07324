// Plain stand-in for the IDE platform host: the editor implementation, state in memory only.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

open class EditorImpl(override val document: Document, override val project: Project?) : EditorEx, UserDataHolder by UserDataHolderBase() {
  override val caretModel = CaretModel(this)
  override val markupModel = EditorMarkupModelImpl()
  override val scrollingModel = ScrollingModel(this)
  override val foldingModel = FoldingModelImpl(this)
  private val focusListeners = CopyOnWriteArrayList<FocusChangeListener>()

  fun addFocusListener(listener: FocusChangeListener) {
    focusListeners.add(listener)
  }

  /** With no window, the user's clicks that give the editor the focus or take it away. */
  fun setFocused(focused: Boolean) = focusListeners.forEach { if (focused) it.focusGained(this) else it.focusLost(this) }
}
