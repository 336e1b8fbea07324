/*
 * Tests how BackendDelegatingAction runs an action under each ActionCallStrategy, against the test
 * backend of a TestConnection. Each test performs actions on the EDT through the action manager.
 * The data context holds the project and a panel that answers 'selection' with 'text'. The tests
 * then check which local runs happened, which calls the backend received, and what notifications
 * and listener events were posted. The bus subscriptions and the connection are closed after each
 * test.
 */
package com.jetbrains.rdclient.actions

import backend.BackendActions
import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.actions.ActionCallStrategy.*
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import com.jetbrains.rdclient.actions.base.findCustomization
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorImpl
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.dataContext
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JPanel

class BackendDelegatingActionTest {
  private val connection = TestConnection()
  private val backend = connection.backend
  private val backendActions = BackendActions(backend)
  /**
   * Supplies the 'selection' data that the backend-first test expects to find in the context of
   * the action performed locally.
   */
  private val component = object : JPanel(), DataProvider {
    override fun getData(dataId: String) = "text".takeIf { dataId == "selection" }
  }
  private val project = connection.openProject()
  private val context = dataContext(PlatformDataKeys.PROJECT to project, PlatformDataKeys.CONTEXT_COMPONENT to component)
  private val performed = ArrayList<AnActionEvent>()
  /**
   * Records each event it is performed with, so the size of performed shows how often the local
   * action ran.
   */
  private val local = action { performed.add(it) }
  private val bus = ApplicationManager.getApplication().messageBus.connect()
  /**
   * The payloads the backend has received so far, in order.
   */
  private val calls get() = backend.receivedRequests.map { it.request }

  @AfterEach
  fun close() {
    bus.dispose()
    connection.close()
  }

  private fun action(perform: (AnActionEvent) -> Unit) = object : AnAction() {
    override fun actionPerformed(e: AnActionEvent) = perform(e)
  }

  /**
   * Performs on the EDT at place EditorToolbar, with a fresh Presentation unless the caller passes
   * one, such as one carrying unsatisfied permissions.
   */
  private fun perform(action: AnAction, dataContext: DataContext = context, presentation: Presentation = Presentation()) = onEdt {
    ActionManagerImpl.doPerformActionOrShowPopup(action, AnActionEvent(dataContext, presentation, "EditorToolbar"), null)
  }

  @Test
  fun `frontend strategies run the local action unless permissions lack or there is no session`() {
    val notified = ArrayList<Notification>()
    bus.subscribe(Notifications.TOPIC, Notifications { notified.add(it) })
    perform(BackendDelegatingAction("Format", local, FrontendOnly))
    val denied = Presentation("Format").apply { putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, listOf("write")) }
    perform(BackendDelegatingAction("Format", local, FrontendOnly), presentation = denied)
    // The empty context carries no project for this action to run in.
    perform(BackendDelegatingAction("Type", local, FrontendSpeculativeWithBackendCheck), DataContext.EMPTY_CONTEXT)
    // Of the three performs, only the first ran the local action.
    assertEquals(1, performed.size)
    // The denied perform posts exactly one notification, naming the missing permission.
    assertEquals("'Format' needs permissions: write", notified.single().content)
    assertTrue(calls.isEmpty())
  }

  @Test
  fun `backend strategies call the backend, which may have the frontend perform the action`() {
    val told = ArrayList<List<String>>()
    bus.subscribe(FrontendActionExecutionListener.TOPIC, FrontendActionExecutionListener { told.add(it) })
    // The backend answers a ShowSettings call by asking the frontend to run it, so the action
    // registered under that id is performed locally.
    backendActions.runOnFrontend += "ShowSettings"
    ActionManager.getInstance().registerAction("ShowSettings", local)
    perform(BackendDelegatingAction("Build", null, BackendOnly, featureId = "build"))
    perform(BackendDelegatingAction("ShowSettings", null, BackendFirst))
    val componentId = ComponentIdProviders.createComponentId(context)
    // Both strategies send a call with the action id and the component id derived from the same
    // context.
    assertEquals(listOf(RdCallActionRequest("Build", componentId), RdCallActionRequest("ShowSettings", componentId)), calls)
    // The listener hears once, with Build alone.
    assertEquals(listOf(listOf("Build")), told)
    // The featureId given to the action is counted once in feature usage.
    assertEquals(1, FeatureUsageTracker.getInstance().usage["build"])
    assertNull(findCustomization(context, "Build"))
    // The locally performed action still gets a context that answers 'selection' from the panel.
    assertEquals("text", performed.single().dataContext.getData("selection"))
  }

  @Test
  fun `an answer asking for a local action the frontend lacks completes its call, and later patches apply`() {
    // The backend asks the frontend to run Deploy, but no action is registered under that id.
    backendActions.runOnFrontend += "Deploy"
    val documentId = onEdt { backend.openDocument(1, "abc") }
    perform(BackendDelegatingAction("Deploy", null, BackendOnly))
    // This patch inserts '>' at offset 0 of 'abc'.
    onEdt { backend.sendPatch(backend.edit(documentId, 0, 0, ">")) }
    // Even without a matching local action, the call completes and leaves the request queue empty.
    assertTrue((FrontendAsyncRequestExecutor.getInstance(connection.session) as FrontendAsyncRequestExecutorImpl).isRequestQueueEmpty())
    assertEquals(">abc", FrontendDocumentHost.getInstance(connection.session).getSynchronizer(documentId)!!.document.text)
  }

  @Test
  fun `a response completes its request, a retry sends it again with the new time stamp`() {
    backend.requireRetry()
    val build = BackendDelegatingAction("Build", null, BackendOnly)
    onEdt { repeat(2) { ActionManagerImpl.doPerformActionOrShowPopup(build, AnActionEvent(context, Presentation(), "EditorToolbar"), null) } }
    // Each of the two requests is sent first with time stamp 0 and then again with time stamp 1,
    // keeping its id.
    assertEquals(listOf(0L to 0L, 1L to 0L, 0L to 1L, 1L to 1L), backend.receivedRequests.map { it.id to it.retryTimestamp })
    assertTrue((FrontendAsyncRequestExecutor.getInstance(connection.session) as FrontendAsyncRequestExecutorImpl).isRequestQueueEmpty())
  }
}
