/*
 * Lets plugins choose the call strategy for an editor action from its action id, editor, caret and
 * data context.
 */
package com.jetbrains.rdclient.editorActions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionCallStrategyKind

/** Picks how an editor action is called; null leaves the choice to others. */
interface FrontendEditorActionHandlerStrategyCustomizer {
  companion object {
    /**
     * Implementations register under this name in plugin.xml.
     */
    val EP_NAME = ExtensionPointName<FrontendEditorActionHandlerStrategyCustomizer>("com.intellij.rdclient.editorActionHandlerStrategyCustomizer")
  }

  fun getCustomStrategy(actionId: String, editor: Editor, caret: Caret?, dataContext: DataContext): ActionCallStrategyKind?
}
