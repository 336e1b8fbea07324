package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

private val FRONTEND_PROJECT_SESSION = Key<ClientProjectSession>("FrontendProjectSession")

/**
 * The frontend's session with [project] on the backend it joined through [appSession].
 */
class FrontendProjectSessionImpl(project: Project, appSession: FrontendAppSessionImpl) : ClientProjectSessionImpl(project, appSession) {
  init {
    project.putUserData(FRONTEND_PROJECT_SESSION, this)
  }
}

val Project.frontendProjectSession: ClientProjectSession
  get() = getUserData(FRONTEND_PROJECT_SESSION) ?: error("$this is not joined to a backend")
