/*
 * Picks the backend-with-frontend-update call strategy for the editor's copy and cut actions, and
 * returns null for every other action id.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer

internal class CopyActionsStrategyCustomizer : FrontendEditorActionHandlerStrategyCustomizer {
    /**
     * Only the action id decides the result, so the editor, caret and data context are ignored.
     */
    override fun getCustomStrategy(
        actionId: String,
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext
    ): ActionCallStrategyKind? =
        if (actionId != IdeActions.ACTION_EDITOR_COPY && actionId != IdeActions.ACTION_EDITOR_CUT) null
        else ActionCallStrategyKind.BackendWithFrontendUpdate
}
