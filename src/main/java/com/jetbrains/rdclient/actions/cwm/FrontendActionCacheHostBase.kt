package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientAppSession
import com.intellij.remoteDev.tracing.getCurrentTime
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.actions.normalizeActionPlace
import java.util.concurrent.ConcurrentHashMap

/**
 * A session's values per action key, place and component, alive until the session is disposed.
 * With [ignorePopupPlaces], values of a popup place are shared by all its components until the
 * popup is released.
 */
abstract class FrontendActionCacheHostBase<K : Any, V : Any>(val session: ClientAppSession, private val ignorePopupPlaces: Boolean) : Disposable {
  private val lifetimeDefinition = LifetimeDefinition()
  val serviceLifetime: Lifetime get() = lifetimeDefinition

  protected val cache = Cache()

  override fun dispose() {
    lifetimeDefinition.terminate()
  }

  protected inner class Cache {
    private val places = ConcurrentHashMap<String, ConcurrentHashMap<Pair<K, ComponentId?>, V>>()

    private fun key(key: K, place: String, componentId: ComponentId?) =
      key to componentId.takeUnless { ignorePopupPlaces && ActionPlaces.isPopupPlace(place) }

    fun putValue(key: K, place: String, componentId: ComponentId?, value: V) {
      places.getOrPut(place) { ConcurrentHashMap() }[key(key, place, componentId)] = value
    }

    fun getValue(key: K, place: String, componentId: ComponentId?): V? = places[place]?.get(key(key, place, componentId))

    fun clear(place: String) {
      places.remove(place)
    }
  }
}

/** The id of the action update or group expansion a data context belongs to. */
val ACTION_UPDATE_ID = DataKey.create<Int>("ActionUpdateId")

fun DataContext.getUpdateId(): Int? = getData(ACTION_UPDATE_ID)

fun AsyncActionUpdateRequest.getComponentId(): ComponentId? = componentId

fun createActionUpdateRequest(backendActionId: String, actionEvent: AnActionEvent): AsyncActionUpdateRequest =
  AsyncActionUpdateRequest(backendActionId, actionEvent.place.normalizeActionPlace(), ComponentIdProviders.createComponentId(actionEvent.dataContext))

object FrontendPresentationDecorator {
  /** Frontend tweaks of a backend presentation; the actions here need none. */
  fun decorate(backendActionId: String, action: AnAction?, event: AnActionEvent) {}
}

object ActionTimestampModelProvider {
  /** When the action [requestId] was invoked in the context component, if there is one. */
  fun createTimestampModelSet(requestId: String, dataContext: DataContext, isTransient: Boolean): ActionTimestampSetModel {
    val componentId = ComponentIdProviders.createComponentId(dataContext)
    return ActionTimestampSetModel(requestId, listOfNotNull(componentId?.let { ActionTimestampModel(it, getCurrentTime(), isTransient) }))
  }

  fun filterOutTransientTimestamps(model: ActionTimestampSetModel): ActionTimestampSetModel =
    model.copy(timestamps = model.timestamps.filterNot { it.isTransient })
}
