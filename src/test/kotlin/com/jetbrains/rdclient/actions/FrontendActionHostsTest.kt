/*
 * Tests the frontend hosts that get action presentations and promotions from the backend. update
 * asks FrontendActionPresentationUpdateHost for an action's presentation at a place. Counting the
 * backend's update calls shows whether one call is shared among waiters, whether answers are
 * cached, whether a popup release drops them, and whether a saved group expansion answers without
 * a call. The promotion tests check saving and reading a promotion and its effect on keyboard
 * shortcuts. They also check that requests made before the backend binds go out in order, with
 * equal neighbours merged.
 */
package com.jetbrains.rdclient.actions

import backend.BackendActions
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionIdAndPresentation
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.RdPromoteActionRequest
import com.jetbrains.rdclient.actions.cwm.ACTION_UPDATE_ID
import com.jetbrains.rdclient.actions.cwm.FrontendActionPresentationUpdateHost
import com.jetbrains.rdclient.actions.cwm.FrontendActionPromotionHost
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.dataContext
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.swing.JPanel

class FrontendActionHostsTest {
  private val connection = TestConnection()
  private val backendActions = BackendActions(connection.backend)
  private val context = dataContext(PlatformDataKeys.CONTEXT_COMPONENT to JPanel())
  private val host = FrontendActionPresentationUpdateHost.getInstance(connection.session)

  @AfterEach
  fun close() = connection.close()

  /**
   * Returns the presentation the host filled in, which is a fresh one on every call, with place
   * EditorToolbar by default.
   */
  private fun update(id: String, place: String = "EditorToolbar", dataContext: DataContext = context) =
    Presentation().also { host.updatePresentation(id, null, AnActionEvent(dataContext, it, place)) }

  @Test
  fun `one call answers every waiting presentation and is cached until a reply fails`() {
    backendActions.enabled["Build"] = true
    // Two updates in one EDT block share a single backend call, and both get its text.
    val (first, second) = onEdt { update("Build") to update("Build") }
    assertEquals(1, backendActions.updates.size)
    assertEquals(listOf("Build", "Build"), listOf(first.text, second.text))

    backendActions.enabled.remove("Build")
    onEdt { update("Build") }
    assertEquals("Build" to true, onEdt { update("Build").let { it.text to it.isEnabled } })
  }

  @Test
  fun `releasing a popup menu drops its cache and waiters`() {
    backendActions.enabled["Build"] = false
    val popup = (ActionManager.getInstance() as ActionManagerImpl).createActionPopupMenu("EditorPopup")
    // The popup is hidden right after the update, before any answer, so this presentation never
    // gets text.
    val waiting = onEdt { update("Build", "EditorPopup").also { popup.hide() } }
    assertNull(waiting.text)
    assertNull(onEdt { update("Build", "EditorPopup").text })
    onEdt { popup.hide() }
    assertNull(onEdt { update("Build", "EditorPopup").text })
  }

  @Test
  fun `a group expansion answers the updates of that expansion without a call`() {
    val response = AsyncActionGroupExpandResponse(listOf(ActionIdAndPresentation("Run", PresentationModel(2, "Run", null, null, null))))
    host.saveExpansionResult(AsyncActionUpdateRequest("Group", "EditorToolbar", null), 7, RdTaskResult.Success(response), connection.lifetime)
    // ACTION_UPDATE_ID 7 in the context ties this update to the expansion saved under 7.
    val presentation = onEdt { update("Run", dataContext = dataContext(ACTION_UPDATE_ID to 7)) }
    assertEquals("Run", presentation.text)
    // The saved presentation leaves Run disabled.
    assertFalse(presentation.isEnabled)
    // The saved expansion answered the update, so no update call reached the backend.
    assertTrue(backendActions.updates.isEmpty())
  }

  @Test
  fun `a backend promotion step saves the promotion and disables keyboard actions`() {
    backendActions.enabled += mapOf("A" to true, "B" to false)
    val promotion = FrontendActionPromotionHost.getInstance(connection.session)
    // Both A and B are marked delegating, while the backend enables only A.
    onEdt { promotion.updatePromotion(listOf("A", "B"), booleanArrayOf(true, true), context) }
    // The saved promotion holds index 0, that of A, the one enabled action.
    assertArrayEquals(intArrayOf(0), promotion.getPromotion(listOf("A", "B"), context))
    // B is now disabled at the keyboard-shortcut place.
    assertFalse(onEdt { update("B", ActionPlaces.KEYBOARD_SHORTCUT).isEnabled })
    // Saving two indices for a list of one action is rejected.
    assertThrows<IllegalArgumentException> { promotion.savePromotion(listOf("A"), ComponentId("c"), intArrayOf(0, 1)) }
  }

  @Test
  fun `requests wait in order for the backend, a promotion merging with an equal next one`() {
    // The backend of this connection starts unbound, so requests wait on the frontend.
    TestConnection(bound = false).use { unbound ->
      BackendActions(unbound.backend)
      val promotion = FrontendActionPromotionHost.getInstance(unbound.session)
      onEdt {
        // Three updates: two equal true ones, then a false one.
        for (delegating in listOf(true, true, false)) promotion.updatePromotion(listOf("A"), booleanArrayOf(delegating), context)
      }
      // Nothing reaches the backend before it binds.
      assertTrue(unbound.backend.receivedRequests.isEmpty())
      onEdt { unbound.backend.bind() }
      val sent = unbound.backend.receivedRequests.map { it.id to (it.request as RdPromoteActionRequest).areDelegating }
      // The two equal updates merged into the request with id 1, and the false one followed as id
      // 2.
      assertEquals(listOf(1L to listOf(true), 2L to listOf(false)), sent)
    }
  }
}
