// Plain stand-in for the IDE platform host: an open project with its services, user data and
// message bus (with the project listeners plugin.xml declares).
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus

interface Project : ComponentManager, UserDataHolder {
  val name: String
  val messageBus: MessageBus
  val isDisposed: Boolean
}

class ProjectImpl(override val name: String) : ComponentManagerImpl(
  ApplicationManager.getApplication().descriptor,
  ApplicationManager.getApplication().descriptor.projectListeners,
), Project, UserDataHolder by UserDataHolderBase() {
  override fun toString(): String = "Project($name)"
}
