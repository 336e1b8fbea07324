/*
 * Keeps frontend action presentations in step with the backend's update() results.
 * updatePresentation maps the frontend id to a backend id, asks the base class for an update and
 * applies any model it gets back, then forces the debugger stepping ids enabled and decorates the
 * presentation. For each outgoing request, the presentations waiting on it are parked in
 * pendingUpdates. applyTaskResult takes that set, caches the returned model and applies it to each
 * waiting presentation. Releasing a popup or the main menu clears the cache and pending entries
 * for that place, so the next opening asks the backend again; pendingUpdates is read and written
 * only in synchronized methods.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.actionSystem.ex.ActionPopupMenuListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.trace
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.actions.applyPresentationModel
import com.jetbrains.rd.actions.isEnabled
import com.jetbrains.rd.actions.isVisible
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rdclient.actions.base.BackendCustomComponentAction
import com.jetbrains.rdclient.actions.normalizeActionPlace
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.services.AppLevelIdeBackend
import java.util.concurrent.CancellationException

class FrontendActionPresentationUpdateHost(session: ClientAppSession)
  : FrontendActionUpdateHostBase<PresentationModel, PresentationModel?>(session, true) {

  companion object {
    fun getInstance(session: ClientAppSession): FrontendActionPresentationUpdateHost =
      session.service<FrontendActionPresentationUpdateHost>()
  }

  /**
   * Maps each request to the presentations waiting for its result; a non-empty set means a
   * presentation already asked for an equal request.
   */
  private val pendingUpdates = HashMap<AsyncActionUpdateRequest, MutableSet<Presentation>>()

  /**
   * Cached to mark an entry invalid; it is used both for blocked keyboard actions and when the
   * backend answers with a null model.
   */
  override val invalidValue: PresentationModel = PresentationModel(2, null, null, null, null)

  override val taskName: String = "update()"

  init {
    ActionManagerEx.getInstanceEx().addActionPopupMenuListener(MyActionPopupMenuListener(), this)
  }

  /**
   * Disables actions with ids [backendActionIds] on a focused component [componentId] for the keyboard shortcut place.
   */
  fun disableKeyboardActions(backendActionIds: List<String>, componentId: ComponentId) {
    // The invalid model is stored per id for the keyboard-shortcut place on this one component, so
    // other places and components are unaffected.
    for (backendActionId in backendActionIds) {
      cache.putValue(backendActionId, ActionPlaces.KEYBOARD_SHORTCUT, componentId, invalidValue)
    }
  }

  fun updatePresentation(frontendActionId: String, action: AnAction?, actionEvent: AnActionEvent) {
    val backendActionId = AppLevelIdeBackend.getInstance().getBackendActionId(frontendActionId)
    // Only a non-null model is applied here; the event's presentation, once registered through
    // addPendingRequest, can instead be filled in later by applyTaskResult.
    val presentation = requestAsyncUpdate(frontendActionId, backendActionId, action, actionEvent)
    if (presentation != null) {
      applyPresentationModel(action, actionEvent.presentation, presentation)
      BackendCustomComponentAction.initIfNeeded(backendActionId, actionEvent.presentation, presentation)
    }

    // Runs after the backend model is applied, so these ids end up enabled whatever the backend
    // said.
    if (backendActionId.isActionAlwaysEnabledFix()) {
      actionEvent.presentation.isEnabled = true
    }
    FrontendPresentationDecorator.decorate(backendActionId, action, actionEvent)
  }

  inner class MyActionPopupMenuListener : ActionPopupMenuListener {
    override fun actionPopupMenuReleased(menu: ActionPopupMenu) {
      ThreadingAssertions.assertEventDispatchThread()
      val place = menu.place.normalizeActionPlace()

      // Only popup places and the main menu are cleared; every other place keeps its cached
      // models.
      if (ActionPlaces.isPopupPlace(place) || "MainMenu" == place) {
        LOG.trace { "Clearing the cache and cancelling pending actions for transparent place('$place')." }

        cache.clear(place)
        clearPendingUpdates(place)
      }
    }
  }

  /**
   * Exact, case-sensitive match; the set is rebuilt on every call.
   */
  private fun String.isActionAlwaysEnabledFix(): Boolean {
    return arrayOf(
      "Resume",
      "StepInto",
      "StepOver",
      "StepOut",
      "ForceStepInto",
      "SmartStepInto",
      "ForceStepOver",
    ).toSet().contains(this)
  }

  /**
   * Returns true when an equal request already had waiting presentations.
   */
  override fun addPendingRequest(request: AsyncActionUpdateRequest, actionEvent: AnActionEvent): Boolean =
    addPendingUpdate(request, actionEvent.presentation)

  override fun startTask(request: AsyncActionUpdateRequest): IRdTask<PresentationModel?> =
    session.protocol.asyncActionsModel.update.start(serviceLifetime, request)

  @Synchronized
  private fun addPendingUpdate(req: AsyncActionUpdateRequest, presentation: Presentation): Boolean {
    val pendingPresentations = pendingUpdates.getOrPut(req) { hashSetOf() }

    // Read before adding, so the first caller for a request gets false and later callers get true;
    // adding the same presentation twice keeps one entry.
    val isAlreadyRequested = pendingPresentations.isNotEmpty()
    pendingPresentations.add(presentation)

    return isAlreadyRequested
  }

  /**
   * Removing the entry gives the waiting set to a single result handler; a later result for the
   * same request gets null.
   */
  @Synchronized
  private fun removePendingUpdate(req: AsyncActionUpdateRequest): MutableSet<Presentation>? = pendingUpdates.remove(req)

  @Synchronized
  private fun clearPendingUpdates(place: String) {
    // An explicit iterator lets entries be removed while the map is walked.
    val iterator = pendingUpdates.entries.iterator()
    while (iterator.hasNext()) {
      if (iterator.next().key.place == place) {
        iterator.remove()
      }
    }
  }

  override fun applyTaskResult(action: AnAction?,
                               request: AsyncActionUpdateRequest,
                               result: RdTaskResult<PresentationModel?>,
                               startTimeNs: Long) {
    val place = request.place
    val backendId = request.actionId
    val componentId = request.componentId

    try {
      // Taken out before the result is checked, so a failed or cancelled task also drops its
      // waiters without applying anything.
      val presentations = removePendingUpdate(request)
      val presentationModel: PresentationModel
      if (result is RdTaskResult.Success) {
        val model = result.unwrap()
        // A successful task that returns no model is cached as invalidValue, not skipped.
        if (model == null) {
          LOG.error("Received update with invalid result for action $backendId, place $place")
          // Invalidate the cache
          presentationModel = invalidValue
        }
        else {
          presentationModel = model
        }
      }
      else {
        LOG.trace { "Received update with status $result for action $backendId, place $place. Skip it." }
        // Non-success results leave the cache and presentations untouched.
        return
      }

      // Null when the place was cleared by a released menu or the request was already handled;
      // then the model is neither cached nor applied.
      if (presentations != null) {
        LOG.trace {
          // Nanoseconds to milliseconds, e.g. 2,500,000 ns / 1e6 = 2.5 ms.
          val time = (System.nanoTime() - startTimeNs) / 1e6
          val enabled = presentationModel.isEnabled
          val visible = presentationModel.isVisible
          val hasDescription = presentationModel.description != null
          "Received update for action $backendId place $place, took $time ms. (enabled=$enabled, visible=$visible, hasDescription=$hasDescription)"
        }

        cache.putValue(backendId, place, componentId, presentationModel)

        for (p in presentations) {
          applyPresentationModel(action, p, presentationModel)
          BackendCustomComponentAction.initIfNeeded(backendId, p, presentationModel)

          // We create a new 'event' with an associated 'presentation' in order to apply additional custom logic for the given action
          val uiKind = if (ActionPlaces.isPopupPlace(place)) ActionUiKind.POPUP else ActionUiKind.NONE
          val event = AnActionEvent.createEvent(DataContext.EMPTY_CONTEXT, p, place, uiKind, null)
          FrontendPresentationDecorator.decorate(backendId, action, event)
        }
      }
    }
    catch (ex: CancellationException) {
      // Cancellation is only traced, unlike other failures, which are logged as errors.
      LOG.trace { "Action update for $backendId cancelled" }
    }
    catch (t: Throwable) {
      LOG.error("Exception occurred while handling action update result", t)
    }
  }

  /**
   * Keys each model by the id carried in the expanded group's response; a repeated id keeps the
   * last model.
   */
  override fun retrieveValues(response: AsyncActionGroupExpandResponse): Map<String, PresentationModel> =
    response.presentations.associate { it.id to it.presentation }
}
