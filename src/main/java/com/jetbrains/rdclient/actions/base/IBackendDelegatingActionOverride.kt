package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.cwm.FrontendActionPresentationUpdateHost
import com.jetbrains.rdclient.actions.cwm.FrontendCallActionRequest
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.editorActions.cwm.FrontendEditorActionHandlerStrategyCustomizer
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap

/** A frontend action that mirrors a backend action and may run on either side. */
interface IBackendDelegatingActionOverride {
  val frontendActionId: String
  val frontendAction: AnAction?

  /** Updates the presentation; false when the backend is not involved. */
  fun frontendUpdate(frontendActionId: String, dataContext: DataContext, presentation: Presentation, place: String, inputEvent: InputEvent?): Boolean

  fun executeBackendFirst(frontendActionId: String, e: AnActionEvent)

  fun backendActionPerformed(frontendActionId: String, e: AnActionEvent)
}

/**
 * The frontend's action for the backend action [frontendActionId], made by
 * [BackendDelegatingActionsRegistration] with the local action of that id, if any.
 */
class BackendDelegatingAction(
  override val frontendActionId: String,
  override val frontendAction: AnAction?,
  private val strategy: ActionCallStrategy,
  featureId: String? = null,
) : AnAction(), IBackendDelegatingActionOverride {
  companion object {
    val logger = logger<BackendDelegatingAction>()
    val FRONTEND_UPDATE_RESULT = Key.create<FrontendUpdateResult>("BackendDelegatingAction.FrontendUpdateResult")
    /** A strategy forced on the actions performed with a data context. */
    val predefinedStrategyKey = Key.create<ActionCallStrategy>("BackendDelegatingAction.PredefinedStrategy")
    val EP_NAME = ExtensionPointName<BackendDelegatingActionCustomizationBean>("com.intellij.rdclient.backendDelegatingActionCustomization")
    /** Usage-statistics features by frontend action id. */
    val featureIds = ConcurrentHashMap<String, String>()
    private val strategies = ConcurrentHashMap<String, ActionCallStrategy>()

    /** A strategy customizer's answer in an editor, else the strategy the action was made with; an unknown one runs on the backend. */
    fun getStrategy(frontendActionId: String, dataContext: DataContext): ActionCallStrategy =
      customStrategy(frontendActionId, dataContext) ?: strategies[frontendActionId] ?: ActionCallStrategy.BackendOnly

    private fun customStrategy(frontendActionId: String, dataContext: DataContext): ActionCallStrategy? {
      val editor = dataContext.getData(PlatformDataKeys.EDITOR) ?: return null
      return when (FrontendEditorActionHandlerStrategyCustomizer.EP_NAME.extensionList.firstNotNullOfOrNull {
        it.getCustomStrategy(frontendActionId, editor, editor.caretModel.currentCaret, dataContext)
      }) {
        ActionCallStrategyKind.BackendWithFrontendUpdate -> ActionCallStrategy.BackendOnly
        null -> null
      }
    }
  }

  /** What the last update found; [callFrontend] is whether the frontend action was enabled. */
  class FrontendUpdateResult(val strategy: ActionCallStrategy, val backendInvolved: Boolean, val callFrontend: Boolean?)

  init {
    strategies[frontendActionId] = strategy
    featureId?.let { featureIds[frontendActionId] = it }
  }

  override fun update(e: AnActionEvent) {
    frontendUpdate(frontendActionId, e.dataContext, e.presentation, e.place, e.inputEvent)
  }

  override fun actionPerformed(e: AnActionEvent) = performBackendDelegatingAction(e)

  override fun frontendUpdate(frontendActionId: String, dataContext: DataContext, presentation: Presentation, place: String,
                              inputEvent: InputEvent?): Boolean {
    val event = AnActionEvent(dataContext, presentation, place, inputEvent)
    val strategy = customStrategy(frontendActionId, dataContext) ?: strategy
    val callFrontend = frontendAction?.let { it.update(event); presentation.isEnabled }
    val backendInvolved = strategy != ActionCallStrategy.FrontendOnly
    if (backendInvolved) {
      getFrontendAppSession(dataContext)?.let { FrontendActionPresentationUpdateHost.getInstance(it).updatePresentation(frontendActionId, frontendAction, event) }
    }
    presentation.putClientProperty(FRONTEND_UPDATE_RESULT, FrontendUpdateResult(strategy, backendInvolved, callFrontend))
    return backendInvolved
  }

  override fun executeBackendFirst(frontendActionId: String, e: AnActionEvent) {
    val session = getFrontendAppSession(e.dataContext) ?: return logger.error("No frontendAppSession for '$frontendActionId'")
    val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(FrontendCallActionRequest(backendActionId, e.dataContext))
  }

  override fun backendActionPerformed(frontendActionId: String, e: AnActionEvent) {
    ApplicationManager.getApplication().messageBus.syncPublisher(FrontendActionExecutionListener.TOPIC)
      .beforeActionExecutedOnBackend(listOf(frontendActionId))
    executeBackendFirst(frontendActionId, e)
  }
}

/** Replaces the backend call of one action on one kind of backend. */
interface BackendDelegatingActionCustomization {
  fun isAvailable(dataContext: DataContext): Boolean

  fun executeBackend(e: AnActionEvent, frontendActionId: String)
}

/** The plugin.xml registration of a customization. */
class BackendDelegatingActionCustomizationBean {
  lateinit var actionId: String
  lateinit var backendKind: String
  lateinit var implementation: String

  val action: BackendDelegatingActionCustomization by lazy {
    Class.forName(implementation).getDeclaredConstructor().newInstance() as BackendDelegatingActionCustomization
  }
}

/** Told before frontend actions are executed on the backend. */
fun interface FrontendActionExecutionListener {
  companion object {
    @JvmField
    val TOPIC = Topic.create("Frontend action execution", FrontendActionExecutionListener::class.java)
  }

  fun beforeActionExecutedOnBackend(frontendActionIds: List<String>)
}

object BackendCustomComponentAction {
  /** Prepares the presentation of a backend action shown by its own component; the model names none. */
  fun initIfNeeded(backendActionId: String, presentation: Presentation, model: PresentationModel) {}
}
