package com.jetbrains.rdclient.gotoType

import backend.BackendStandIn.Symbol
import com.intellij.ide.actions.searcheverywhere.NamesSearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywherePopup
import com.intellij.openapi.util.Disposer
import com.jetbrains.rdclient.gotoType.MixingSearchEverywhereContributor.MixingSearchItem
import com.jetbrains.rdclient.testFramework.TestConnection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import javax.swing.JLabel

class MixingSearchEverywhereContributorTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  /**
   * Foo and food enter the merged list with the values 100 and 60, beside the backend's own
   * weights.
   */
  private val project = connection.openProject().also { it.putUserData(NamesSearchEverywhereContributor.NAMES, mapOf("Foo" to 100, "food" to 60)) }
  private val popup = SearchEverywherePopup(project)
  /**
   * The popup holds exactly one contributor, the mixing one, whose first inner contributor is the
   * IDE names search.
   */
  private val mixing = popup.contributors.single() as MixingSearchEverywhereContributor
  private val ide = mixing.contributors[0] as NamesSearchEverywhereContributor

  init {
    // FooBar starts with "foo" and weighs 100, while BigFoo only has the letters in order and
    // weighs 50. FooLib is outside the project, so the backend drops it unless non-project items
    // are asked for.
    backend.symbols += listOf(Symbol("FooBar", "a.kt", 0), Symbol("BigFoo", "b.kt", 0), Symbol("FooLib", "lib.kt", 0, inProject = false))
  }

  @AfterEach
  fun close() {
    Disposer.dispose(popup)
    connection.close()
  }

  /**
   * Every item the popup returns is cast to a mixing item, and the cast fails for any other kind.
   */
  private fun fetch(pattern: String, limit: Int = 10) = popup.search(pattern, limit).map { it as MixingSearchItem }

  /**
   * Renders with no list at row 0 and reads the label text, for example "FooBar in a.kt" from the
   * backend's two colored pieces.
   */
  private fun render(item: MixingSearchItem) = (mixing.elementsRenderer.getListCellRendererComponent(null, item, 0, false, false) as JLabel).text

  @Test
  fun `results of both come merged by weight, as many as the consumer takes, drawn by their source's renderer`() {
    // The weights give this order: Foo 100, FooBar 100, food 60, BigFoo 50.
    assertEquals(listOf("Foo", "FooBar in a.kt", "food", "BigFoo in b.kt"), fetch("foo").map(::render))
    assertEquals(2, fetch("foo", limit = 2).size)
  }

  @Test
  fun `selection, data and extended info go to the source with its own item`() {
    // With a limit of 2, these are Foo from the IDE names and FooBar from the backend.
    val (foo, fooBar) = fetch("foo", limit = 2)
    mixing.processSelectedItem(foo, 0, "foo")
    mixing.processSelectedItem(fooBar, 0, "foo")
    assertEquals(listOf("Foo"), ide.selected)
    // Selecting FooBar sent its data to the backend, which is the same data this item wraps.
    val item = mixing.getDataForItem(fooBar, "psi.Element") as ProtocolSENavigationItem
    assertEquals(listOf(item.searchItemData), backend.executedItems)
    assertEquals("foo", item.pattern)
    val info = mixing.createExtendedInfo()
    assertEquals("a.kt", info.leftText(fooBar))
    // Foo came from the IDE side, which supplies no left text.
    assertNull(info.leftText(foo))
  }

  @Test
  fun `the tab's toggle action also widens the backend search`() {
    assertEquals(emptyList<String>(), fetch("lib").map(::render))
    // Only the IDE contributor's toggle is flipped, yet the backend search now includes
    // non-project items, so FooLib matches "lib".
    ide.everywhereAction.isEverywhere = true
    assertEquals(listOf("FooLib in lib.kt"), fetch("lib").map(::render))
  }
}
