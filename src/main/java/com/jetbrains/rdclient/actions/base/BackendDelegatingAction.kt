/*
 * Routes a client-side action invocation either to a local frontend action or to the backend.
 * performBackendDelegatingAction settles on a call strategy and on whether the backend may be
 * involved, then executeWithCallStrategy dispatches by strategy to frontend execution, backend
 * execution, a backend-first attempt or a speculative session run. Backend execution records
 * feature usage and runs the caller's hook. It then prefers an extension customization found by
 * findCustomization over the default backend call. Frontend execution is replaced by a
 * not-permitted notification when the presentation carries unsatisfied permissions.
 */
package com.jetbrains.rdclient.actions.base

import com.intellij.featureStatistics.FeatureUsageTracker
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.client.getFrontendAppSession
import com.jetbrains.rdclient.permissions.FrontendPermissionHost
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import com.jetbrains.rdclient.services.IdeBackend

/**
 * Performs the frontend action, or calls backend actions as necessary.
 *
 * If [featureId] is specified, it indicates the feature used for tracking
 * (otherwise it is taken from the known feature ids of the frontend action, if any).
 *
 * [beforeDelegatingToBackend] is called before the actual backend actions will be executed.
 */
fun IBackendDelegatingActionOverride.performBackendDelegatingAction(e: AnActionEvent, featureId: String? = null,
                                                                    beforeDelegatingToBackend: () -> Unit = {}) {
  // A result stored on the presentation supplies the strategy, the backend-involvement flag and
  // the cached enabled state. When it is absent, each of these is derived here instead.
  val result = e.presentation.getClientProperty<BackendDelegatingAction.FrontendUpdateResult>(BackendDelegatingAction.FRONTEND_UPDATE_RESULT)
  // Precedence: a strategy predefined in the data context wins, then the cached strategy, then
  // getStrategy for this action id and context.
  val actionCallStrategy = DataManager.getInstance().loadFromDataContext(e.dataContext, BackendDelegatingAction.predefinedStrategyKey) ?: result?.strategy
  ?: BackendDelegatingAction.getStrategy(frontendActionId, e.dataContext)
  // frontendUpdate runs here only when no cached flag exists, so a presentation already updated is
  // not updated twice.
  val backendPossiblyInvolved = result?.backendInvolved ?: frontendUpdate(frontendActionId, e.dataContext, e.presentation, e.place,
                                                                          e.inputEvent)

  // When the backend is not involved, the chosen strategy is ignored and the frontend action runs
  // directly.
  when {
    backendPossiblyInvolved -> executeWithCallStrategy(e, actionCallStrategy, result?.callFrontend, featureId, beforeDelegatingToBackend)
    else -> executeFrontend(e)
  }
}

/**
 * Performs the stated or implied [actionCallStrategy]
 *
 * [callFrontend] can contain cached result of frontend's *update* if it ran earlier
 *
 * [featureId] and [beforeDelegatingToBackend] provide information that is necessary to delegate the action to backend, if that is the outcome
 *
 */
private fun IBackendDelegatingActionOverride.executeWithCallStrategy(e: AnActionEvent,
                                                                     actionCallStrategy: ActionCallStrategy,
                                                                     callFrontend: Boolean?,
                                                                     featureId: String?,
                                                                     beforeDelegatingToBackend: () -> Unit) {
  BackendDelegatingAction.logger.debug("Executing possibly delegating action '$frontendAction' with strategy $actionCallStrategy")
  when (actionCallStrategy) {
    ActionCallStrategy.BackendOnly -> executeBackend(e, featureId, beforeDelegatingToBackend)
    ActionCallStrategy.BackendFirst -> tryExecuteBackend(e)
    ActionCallStrategy.FrontendFirst -> {
      BackendDelegatingAction.logger.debug("Trying to execute frontend action '$frontendActionId'")
      // enabled is null when there is no frontend action. Otherwise the cached callFrontend value
      // is used, and only without it does update(e) run and the resulting isEnabled get read.
      val enabled = frontendAction?.let { action ->
        callFrontend ?: run {
          action.update(e)
          e.presentation.isEnabled
        }
      }
      // Both null and false fall through to the backend, so a missing frontend action behaves like
      // a disabled one.
      when (enabled) {
        true -> executeFrontend(e)
        else -> {
          BackendDelegatingAction.logger.debug("Update didn't succeed, falling back")
          executeBackend(e, featureId, beforeDelegatingToBackend) // no frontend action or not enabled on frontend, try backend then
        }
      }
    }
    ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> {
      val action = frontendAction
      when {
        // Unlike FrontendFirst, these error paths log and run nothing, with no backend fallback.
        action == null -> {
          BackendDelegatingAction.logger.error("No frontend action $frontendActionId to be executed in speculative mode")
        }
        else -> {
          val frontendAppSession = getFrontendAppSession(e.dataContext)
          when {
            frontendAppSession == null -> {
              BackendDelegatingAction.logger.error("No frontendAppSession")
            }
            else -> {
              // Speculative execution is handed to the facade bound to the frontend app session
              // found in the event's data context.
              val session = FrontendActionsFacade.getInstance(frontendAppSession)
              session.executeSpeculative(frontendActionId, action, e)
            }
          }
        }
      }
    }
    ActionCallStrategy.FrontendOnly -> executeFrontend(e)
  }
}

/**
 * This path neither tracks a feature id nor calls beforeDelegatingToBackend, unlike
 * executeBackend.
 */
private fun IBackendDelegatingActionOverride.tryExecuteBackend(e: AnActionEvent) {
  BackendDelegatingAction.logger.debug("Try execute action on backend '$frontendActionId'")
  executeBackendFirst(frontendActionId, e)
}

private fun IBackendDelegatingActionOverride.executeFrontend(e: AnActionEvent) {
  if (frontendAction == null) {
    BackendDelegatingAction.logger.debug("Trying to execute a frontend action '$frontendActionId' even though the action instance is null")
    return
  }

  // A non-null UNSATISFIED_PERMISSIONS property blocks execution; its value is only logged.
  val unsatisfiedPermissions = e.presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS)
  if (unsatisfiedPermissions != null) {
    BackendDelegatingAction.logger.debug("Skipping execution of a frontend action '$frontendActionId' because of unsatisfied permissions: $unsatisfiedPermissions")
    val host = FrontendPermissionHost.getInstance()
    // The user is notified instead of the action being performed; frontendAction was checked
    // non-null above.
    host.notifyNotPermitted(frontendAction!!, e)
    return
  }

  BackendDelegatingAction.logger.debug("Executing frontend action '$frontendActionId'")
  frontendAction?.actionPerformed(e)
}

private fun IBackendDelegatingActionOverride.executeBackend(e: AnActionEvent, featureId: String?, beforeDelegatingToBackend: () -> Unit) {
  BackendDelegatingAction.logger.debug("Executing backend action '${AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)}'")
  // An explicit featureId overrides the map lookup; if both are null, no usage is recorded.
  val trackedFeatureId = featureId ?: BackendDelegatingAction.featureIds[frontendActionId]
  trackedFeatureId?.let { FeatureUsageTracker.getInstance().triggerFeatureUsed(it) }
  // The hook runs after tracking and before the customization lookup, so it runs whether a
  // customization or the default backend call handles the action.
  beforeDelegatingToBackend()
  val customization = findCustomization(e.dataContext, frontendActionId)
  when {
    customization != null -> customization.executeBackend(e, frontendActionId)
    else -> backendActionPerformed(frontendActionId, e)
  }
}

/**
 * Returns null when the context has no project or the project has no IdeBackend. Otherwise it
 * returns the first registered extension whose action id and backend kind match and whose action
 * reports itself available, so registration order decides between several matches.
 */
fun findCustomization(dataContext: DataContext, frontendActionId: String): BackendDelegatingActionCustomization? {
  val project = dataContext.getData(PlatformDataKeys.PROJECT)
  val ideBackend = project?.let { IdeBackend.tryGetInstance(it) }
  return when (ideBackend) {
    null -> null
    else -> BackendDelegatingAction.EP_NAME.extensions.firstOrNull {
      it.actionId == frontendActionId && it.backendKind == ideBackend.kind && it.action.isAvailable(dataContext)
    }?.action
  }
}
