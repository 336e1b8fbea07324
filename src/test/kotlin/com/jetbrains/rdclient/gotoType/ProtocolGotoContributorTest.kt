package com.jetbrains.rdclient.gotoType

import backend.BackendStandIn.Symbol
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.ide.util.gotoByName.ChooseByNamePopup
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.searchModel
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.util.concurrent.ConcurrentHashMap

@Suppress("DEPRECATION")
class ProtocolGotoContributorTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val project = connection.openProject()
  private val contributors = ChooseByNameContributor.SYMBOL_EP_NAME.extensionList
  /**
   * The backend's view of open popup sessions: its size shows whether any session is still alive.
   */
  private val popups = backend.protocol.searchModel.popups

  init {
    // For "fbar", FooBar and FormatBar both have f, b, a, r in order. Baz has no f, so it is never
    // found.
    backend.symbols += listOf(Symbol("FooBar", "a.kt", 4), Symbol("FormatBar", "b.kt", 0), Symbol("Baz", "b.kt", 20))
  }

  @AfterEach
  fun close() = connection.close()

  @Test
  fun `the popup's names come from the backend, its items are cached and navigating tells the backend`() {
    val popup = ChooseByNamePopup(project, contributors)
    val items = popup.search("fbar")
    assertEquals(listOf("FooBar", "FormatBar"), items.map { it.name })
    // A second search hands back the very same item object, not an equal copy.
    assertSame(items[1], popup.search("fbar")[1])
    items[1].navigate(true)
    // Navigating sends the item's data to the backend, which records it.
    assertEquals(listOf((items[1] as ProtocolNavigationItem).searchItemData), backend.executedItems)
    Disposer.dispose(popup)
    // Disposing the popup ends its backend session.
    assertEquals(0, popups.size)
  }

  @Test
  fun `no pattern or no popup of this client gives no names`() {
    val contributor = contributors.single()
    val popup = ChooseByNamePopup(project, contributors)
    // The popup is open but no pattern is set, so there are no names.
    assertEquals(0, contributor.getNames(project, false).size)
    Disposer.dispose(popup)
    project.putUserData(ChooseByNamePopup.CURRENT_SEARCH_PATTERN, "bar")
    // Only another client has a Search Everywhere popup, so the current client still gets none.
    val clientPopups = ConcurrentHashMap<ClientId, JBPopup>(mapOf(ClientId("other") to object : JBPopup { override fun dispose() {} }))
    project.putUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP, clientPopups)
    assertEquals(0, contributor.getNames(project, false).size)
    clientPopups[ClientId.current] = object : JBPopup { override fun dispose() {} }
    // Against "bar", Baz fails at r, which leaves the two symbols ending in Bar.
    assertEquals(listOf("FooBar", "FormatBar"), contributor.getNames(project, false).asList())
  }

  @Test
  fun `without a popup a unit test gets the items from a session that ends afterwards`() {
    // Runs on the EDT with no popup at all; Baz matches and maps to its file id.
    val items = onEdt { contributors.single().getItemsByName("Baz", "Baz", project, false) }
    assertEquals(listOf("b.kt"), items.map { (it as ProtocolNavigationItem).searchItemData.fileId })
    // The temporary session is gone once the call returns.
    assertEquals(0, popups.size)
  }
}
