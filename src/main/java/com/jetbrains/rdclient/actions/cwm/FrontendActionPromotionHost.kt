package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.actions.CompositeActionId
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor

class FrontendActionPromotionHost(session: ClientAppSession) : FrontendActionCacheHostBase<List<String>, IntArray>(session, false) {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendActionPromotionHost = session.service<FrontendActionPromotionHost>()
  }

  fun getPromotion(backendActionIds: List<String>, dataContext: DataContext): IntArray? {
    // Without a component id there is no cache key, so no promotion is returned.
    val componentId = ComponentIdProviders.createComponentId(dataContext) ?: return null
    return cache.getValue(backendActionIds, ActionPlaces.KEYBOARD_SHORTCUT, componentId)
  }

  /**
   * Saves id of required promotions for a particular [backendActionIds] and [componentId].
   * For example, it means that you need to promote only 1st and 4th actions from a list of 5 backend action ids.
   */
  fun savePromotion(backendActionIds: List<String>, componentId: ComponentId, indices: IntArray) {
    // Only the count is checked: 5 ids allow at most 5 indices. Index values are not
    // range-checked.
    if (indices.size > backendActionIds.size) {
      throw IllegalArgumentException("More indices were provided than actions")
    }

    // The whole list is the key, so a lookup must pass the same ids in the same order.
    cache.putValue(backendActionIds, ActionPlaces.KEYBOARD_SHORTCUT, componentId, indices)
  }

  /**
   * Sends [FrontendPromoteActionRequest] for [backendActionIds] to the backend.
   *
   * @param areDelegating information about whether [backendActionIds][i] is delegating or not
   */
  @RequiresEdt
  fun updatePromotion(backendActionIds: List<String>, areDelegating: BooleanArray, dataContext: DataContext) {
    // The same id list always yields the same request id.
    val requestId = CompositeActionId(backendActionIds).toStringActionId()
    val timestampModelSet = ActionTimestampModelProvider.createTimestampModelSet(requestId, dataContext, false)
    val request = FrontendPromoteActionRequest(timestampModelSet, backendActionIds, areDelegating.asList())
    FrontendAsyncRequestExecutor.getInstance(session).submitRequest(request)
  }
}
