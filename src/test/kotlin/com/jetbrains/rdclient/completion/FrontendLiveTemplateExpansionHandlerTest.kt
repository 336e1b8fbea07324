/*
 * Tests that a live template expansion the backend sends in a patch is expanded in the editor
 * opened for that text control, at its caret.
 */
package com.jetbrains.rdclient.completion

import com.jetbrains.rd.ide.model.RdLiveTemplateExpansion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FrontendLiveTemplateExpansionHandlerTest {
  @Test
  fun `a backend template step expands the template at the caret of the editor with that id`() = TestConnection().use { connection ->
    val backend = connection.backend
    connection.openProject("p")
    val id = onEdt { backend.openTextControl(RdProjectId("p"), backend.openDocument(1, "fun f() {  }")) }
    val editor = FrontendTextControlHost.getInstance(connection.session).getEditor(id)!!
    // Offset 10 lies between the two spaces inside the braces of 'fun f() {  }'.
    onEdt { editor.caretModel.moveToOffset(10) }

    onEdt { backend.sendPatch(RdPatch(emptyList(), emptyList(), listOf(RdLiveTemplateExpansion(id, "println()")))) }

    // The template text replaces nothing; it is inserted at the caret, between the two spaces.
    assertEquals("fun f() { println() }", editor.document.text)
    // The caret ends after the inserted text: 10 plus the 9 characters of println() gives 19.
    assertEquals(19, editor.caretModel.offset)
  }
}
