/*
 * Checks that the one registered editor-action strategy customizer runs EditorCopy and EditorCut
 * on the backend with a frontend update, and returns null for EditorPaste.
 */
package com.jetbrains.rdclient.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.ActionCallStrategyKind.BackendWithFrontendUpdate
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer
import com.jetbrains.rdclient.testFramework.HostFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CopyActionsStrategyCustomizerTest {
  @Test
  fun `copy and cut run on the backend with a frontend update, other actions are left alone`() {
    // Touching HostFixture.application starts the application so the extension point can be read.
    HostFixture.application
    // single() fails unless exactly one customizer is registered.
    val customizer = FrontendEditorActionHandlerStrategyCustomizer.EP_NAME.extensionList.single()
    val editor = EditorImpl(Document(), null)
    val strategies = listOf(IdeActions.ACTION_EDITOR_COPY, IdeActions.ACTION_EDITOR_CUT, "EditorPaste")
      .map { customizer.getCustomStrategy(it, editor, null, DataContext.EMPTY_CONTEXT) }
    assertEquals(listOf(BackendWithFrontendUpdate, BackendWithFrontendUpdate, null), strategies)
  }
}
