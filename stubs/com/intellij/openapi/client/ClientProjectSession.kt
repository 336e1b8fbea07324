// Plain stand-in for the IDE platform host: a client's session with a project, handing out the
// services made for that client and project.
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project

interface ClientProjectSession : ComponentManager {
  val project: Project
  val appSession: ClientAppSession
}

abstract class ClientProjectSessionImpl(override val project: Project, override val appSession: ClientAppSession)
  : ComponentManagerImpl((appSession as ComponentManagerImpl).descriptor), ClientProjectSession
