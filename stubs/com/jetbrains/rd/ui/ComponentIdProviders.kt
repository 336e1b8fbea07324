// Small working replacement for the protocol-side component ids: frontend components get ids the
// backend can name them by, and give the data of the components that provide it.
package com.jetbrains.rd.ui

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.ComponentId
import java.awt.Component

object ComponentIdProviders {
  private val ids = HashMap<Component, ComponentId>()
  private val components = HashMap<ComponentId, Component>()

  /** The id of the context component, made on first request. */
  @Synchronized
  fun createComponentId(dataContext: DataContext): ComponentId? {
    val component = dataContext.getData(PlatformDataKeys.CONTEXT_COMPONENT) ?: return null
    return ids.getOrPut(component) { ComponentId("${component.javaClass.simpleName}#${ids.size}").also { components[it] = component } }
  }

  @Synchronized
  fun getComponentById(id: ComponentId?, session: ClientAppSession): Component? = components[id]

  /** The data of [component] or of the nearest parent that provides it. */
  fun getDataById(dataId: String, component: Component?, session: ClientAppSession): Any? =
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
}
