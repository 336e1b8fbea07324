/*
 * Checks how the frontend markup host turns backend highlighting into document highlighters and
 * how it repaints editors. Each highlight call replaces the document's highlighters with one for
 * every occurrence of the given words in "val a = b + b". A listener on the markup adapter
 * therefore sees the whole old set removed before the new set is added. Repaint checks read two
 * counters after a pause that lets a debounced repaint run: the editor's traffic-light repaints,
 * and how often the error stripe manager repainted that editor.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.ErrorStripeUpdateManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FrontendMarkupHostTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val project = connection.openProject("p")
  private val projectId = RdProjectId("p")
  private val documentId = onEdt { backend.openDocument(1, "val a = b + b") }
  private val document = FrontendDocumentHost.getInstance(connection.session).getSynchronizer(documentId)!!.document

  @AfterEach
  fun close() = connection.close()

  /**
   * Each word is sent with an empty list of highlighter extensions.
   */
  private fun highlight(vararg words: String) = onEdt { backend.highlight(documentId, projectId, words.associateWith { emptyList() }) }

  private fun openTextControl() = onEdt { backend.openTextControl(projectId, documentId) }

  /** The editor's traffic light and error stripe repaints, once a debounced repaint had its time. */
  private fun repaints(editor: Editor): List<Int> {
    // Sleeping 300 ms gives the debounced repaint time to run before the counters are read on the
    // EDT.
    Thread.sleep(300)
    // The error stripe count includes only entries that are this exact editor instance.
    return onEdt { listOf((editor.markupModel as EditorMarkupModelImpl).trafficLightRepaints,
                          ErrorStripeUpdateManager.getInstance(project).repaintedEditors.count { it === editor }) }
  }

  @Test
  fun `a listener gets the present highlighters at once, then new ones, and removals before they happen`() {
    highlight("b")
    val contributor = FrontendMarkupHost.getMarkupContributor(project, document)!!
    val events = ArrayList<String>()
    onEdt {
      // The listener is tied to the connection's lifetime, not to the test method.
      contributor.markupAdapter.addListener(connection.lifetime, object : FrontendMarkupAdapterListener {
        override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) { events += "add ${highlighters.map { it.startOffset }}" }
        override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
          // The count is read inside beforeBulkRemove, so "remove 2 of 2" shows the highlighters
          // are reported while they are still in the model.
          events += "remove ${highlighters.size} of ${contributor.markupModel.allHighlighters.size}"
        }
      })
    }
    highlight("a")
    highlight("=")
    highlight("a", "b")
    // The first add lists the b highlighters at 8 and 12 as soon as the listener is added. Each
    // later call removes the whole previous set before adding the next one, for example the a's at
    // 1 and 4 before "=" at 6.
    assertEquals(listOf("add [8, 12]", "remove 2 of 2", "add [1, 4]", "remove 2 of 2", "add [6]", "remove 1 of 1", "add [1, 4, 8, 12]"), events)
  }

  @Test
  fun `a burst of changes repaints once, a daemon state change alone once, nothing after the text control closes`() {
    // Creating the PSI file up front puts this test on the path with a PSI file. The last test
    // covers the path without one.
    PsiDocumentManager.getInstance(project).getPsiFile(document)
    highlight("b")
    val id = openTextControl()
    val editor = FrontendTextControlHost.getInstance(connection.session).getEditor(id)!!
    assertEquals(listOf(1, 1), repaints(editor))

    // A text edit and new highlights arriving together count as one burst: each counter goes up by
    // exactly one.
    onEdt { backend.sendPatch(backend.edit(documentId, 0, 0, "// ")) }
    highlight("a", "b")
    assertEquals(listOf(2, 2), repaints(editor))

    // Sending the same highlights again, with no text change, still repaints once.
    highlight("a", "b")
    assertEquals(listOf(3, 3), repaints(editor))

    onEdt { backend.closeTextControl(id) }
    // Once the text control is closed, new highlights leave both counters at 3.
    highlight("b")
    assertEquals(listOf(3, 3), repaints(editor))
  }

  @Test
  fun `a change repaints without a PSI file too`() {
    highlight("b")
    val editor = FrontendTextControlHost.getInstance(connection.session).getEditor(openTextControl())!!
    highlight("a")
    assertEquals(listOf(1, 1), repaints(editor))
  }
}
