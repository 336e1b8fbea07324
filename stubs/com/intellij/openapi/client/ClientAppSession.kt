// Plain stand-in for the IDE platform host: a client's session with the application, handing out
// the services made for that client.
package com.intellij.openapi.client

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl

interface ClientAppSession : ComponentManager {
  val isDisposed: Boolean
}

abstract class ClientAppSessionImpl : ComponentManagerImpl(ApplicationManager.getApplication().descriptor), ClientAppSession
