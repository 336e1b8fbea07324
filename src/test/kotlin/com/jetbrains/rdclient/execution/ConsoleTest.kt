/*
 * Checks console text controls. A text control opened with the console extension gets a
 * ConsoleViewImpl stored in its editor's user data, and one opened without the extension gets
 * none. Output appended by backend patches is kept in full, the visible area ends at the output's
 * end, and closing the text control disposes the view. Highlighters sent with a console content
 * type extension get that content type attached, but only when its name is known.
 */
package com.jetbrains.rdclient.execution

import com.intellij.execution.impl.ConsoleTokenUtil
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.ConsoleContentTypeHighlighterExtension
import com.jetbrains.rd.ide.model.ConsoleTextControlExtension
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.TextControlConsoleInfo
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConsoleTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val project = connection.openProject("p")
  private val projectId = RdProjectId("p")
  private val documentId = onEdt { backend.openDocument(1, "") }
  private val host = FrontendTextControlHost.getInstance(connection.session)

  @AfterEach
  fun close() = connection.close()

  /**
   * Inserts text at the offset through a backend patch that removes nothing.
   */
  private fun append(offset: Int, text: String) = onEdt { backend.sendPatch(backend.edit(documentId, offset, 0, text)) }

  @Test
  fun `a console text control gets a view on its editor that keeps all output and sticks to the end until closed`() {
    val id = onEdt { backend.openTextControl(projectId, documentId, listOf(ConsoleTextControlExtension(TextControlConsoleInfo.ConsoleViewImpl))) }
    val editor = host.getEditor(id) as EditorEx
    val view = editor.getUserData(ConsoleViewImpl.CONSOLE_VIEW)!!
    assertSame(editor, view.editor)

    // More than the host's default cyclic buffer holds
    val output = "x".repeat(1 shl 20) + "\n"
    // All 1,048,577 characters stay in the document, so nothing is trimmed from the start.
    append(0, output)
    assertEquals(output.length, editor.document.textLength)
    // A visible area ending at the text length means the view is scrolled to the end.
    assertEquals(output.length, editor.scrollingModel.visibleAreaEnd)

    append(0, "> ")
    assertEquals(output.length, editor.scrollingModel.visibleAreaEnd)

    onEdt { backend.closeTextControl(id) }
    // Closing the text control disposes the view it created.
    assertTrue(Disposer.isDisposed(view))
  }

  @Test
  fun `a text control without the console extension gets no view`() {
    val id = onEdt { backend.openTextControl(projectId, documentId) }
    assertNull(host.getEditor(id)!!.getUserData(ConsoleViewImpl.CONSOLE_VIEW))
  }

  @Test
  fun `console highlighters carry their content type if it is known`() {
    // Two lines are written so that "error" and "ok" each occur once.
    append(0, "error: no\nok\n")
    onEdt {
      backend.highlight(documentId, projectId, mapOf("error" to listOf(ConsoleContentTypeHighlighterExtension("ERROR_OUTPUT")),
                                                     "ok" to listOf(ConsoleContentTypeHighlighterExtension("UNKNOWN"))))
    }
    val document = FrontendDocumentHost.getInstance(connection.session).getSynchronizer(documentId)!!.document
    val highlighters = FrontendMarkupHost.getMarkupContributor(project, document)!!.markupModel.allHighlighters
    // ERROR_OUTPUT resolves to a content type. UNKNOWN does not, so that highlighter carries none.
    assertEquals(listOf("ERROR_OUTPUT", null), highlighters.map { it.getUserData(ConsoleTokenUtil.CONTENT_TYPE)?.name })
  }
}
