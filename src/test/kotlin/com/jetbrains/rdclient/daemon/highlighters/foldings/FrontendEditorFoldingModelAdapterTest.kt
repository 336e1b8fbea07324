/*
 * Checks how backend foldings sent for a text control become fold regions in its editor's folding
 * model. The fold helper sends one batch of ranges with their folding extensions. The regions
 * helper renders every region as "start-end placeholder state", sorted by start, where + means
 * expanded. Each later batch is compared with the one before it: unchanged entries keep their
 * region, a new placeholder yields a new region, an entry moved onto another entry's range yields
 * none, and an empty batch removes everything. The editor's reloading state decides whether
 * collapsed states carry over.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.editor.impl.FoldingModelImpl
import com.jetbrains.rd.ide.model.FoldingHighlighterExtension
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FrontendEditorFoldingModelAdapterTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val projectId = RdProjectId("p").also { connection.openProject(it.name) }
  private val documentId = onEdt { backend.openDocument(1, "x".repeat(100)) }
  private val id = onEdt { backend.openTextControl(projectId, documentId) }
  private val editor = FrontendTextControlHost.getInstance(connection.session).getEditor(id)!!
  private val foldingModel = editor.foldingModel as FoldingModelImpl

  @AfterEach
  fun close() = connection.close()

  private fun fold(vararg foldings: Pair<IntRange, FoldingHighlighterExtension>) = onEdt { backend.fold(id, *foldings) }

  /**
   * Sorting by start offset makes the list independent of the model's region order.
   */
  private fun regions() = foldingModel.allFoldRegions.sortedBy { it.startOffset }
    .map { "${it.startOffset}-${it.endOffset} ${it.placeholderText} ${if (it.isExpanded) "+" else "-"}" }

  /**
   * Takes a highlighter by its position in the markup model's list and reads its folding info.
   */
  private fun foldingInfo(index: Int) = editor.markupModel.allHighlighters[index].getFoldingInfo()!!

  @Test
  fun `backend foldings become fold regions that later batches merge, replace and remove`() {
    val doc = 0 until 10 to FoldingHighlighterExtension("/**/", collapsedByDefault = true, isDocComment = true)
    val grouped = 60 until 70 to FoldingHighlighterExtension("b", groupId = 7)
    // With the caret inside 20-30, that region stays expanded although it is collapsed by default.
    // The 0-10 region collapses.
    onEdt { editor.caretModel.moveToOffset(25) }
    fold(doc, 20 until 30 to FoldingHighlighterExtension("{}", collapsedByDefault = true),
         40 until 50 to FoldingHighlighterExtension("a", groupId = 7), grouped)
    assertEquals(listOf("0-10 /**/ -", "20-30 {} +", "40-50 a +", "60-70 b +"), regions())
    // Both foldings with groupId 7 end up in one shared fold region group.
    val group = foldingModel.getFoldRegion(40, 50)!!.group
    assertNotNull(group)
    assertSame(group, foldingModel.getFoldRegion(60, 70)!!.group)

    // A new placeholder replaces the region; moved onto another folding's range, none is made.
    val docRegion = foldingModel.getFoldRegion(0, 10)
    // In the second batch, doc repeats unchanged, 20-30 gets a new placeholder, and "c" lands on
    // 60-70 where grouped already sits. The 40-50 entry is left out, so its region goes.
    fold(doc, 20 until 30 to FoldingHighlighterExtension("{...}", collapsedByDefault = false),
         60 until 70 to FoldingHighlighterExtension("c", groupId = 7), grouped, doc)
    assertEquals(listOf("0-10 /**/ -", "20-30 {...} +", "60-70 b +"), regions())
    // The repeated doc entry at index 4 points at the same region object as before. The "c" entry
    // at index 2 got no region at all.
    assertEquals(listOf(docRegion), foldingInfo(4).regions)
    assertEquals(emptyList<Any>(), foldingInfo(2).regions)

    fold()
    assertEquals(emptyList<String>(), regions())
  }

  @Test
  fun `a reload keeps what the user collapsed against the default, later batches start expanded`() {
    val foldings = arrayOf(0 until 10 to FoldingHighlighterExtension("a"),
                           20 until 30 to FoldingHighlighterExtension("b", collapsedByDefault = true))
    fold(*foldings)
    onEdt {
      // The user collapses 0-10 against its default. setReloadingState then marks the editor so
      // that the empty batch followed by the same batch restores that state.
      foldingModel.getFoldRegion(0, 10)!!.isExpanded = false
      FrontendEditorFoldingModelAdapter.setReloadingState(editor)
    }
    fold()
    fold(*foldings)
    // After the reload both regions are collapsed: 0-10 as the user left it, and 20-30 by its
    // default.
    assertEquals(listOf("0-10 a -", "20-30 b -"), regions())

    fold()
    fold(*foldings)
    // Once the reload has passed, the same pair of batches leaves both regions expanded, ignoring
    // collapsedByDefault.
    assertEquals(listOf("0-10 a +", "20-30 b +"), regions())
  }
}
