package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.ProtocolExtListeners

private val FRONTEND_PROJECT_SESSION = Key<ClientProjectSession>("FrontendProjectSession")

/**
 * The frontend's session with [project] on the backend it joined through [appSession].
 */
class FrontendProjectSessionImpl(project: Project, appSession: FrontendAppSessionImpl) : ClientProjectSessionImpl(project, appSession) {
  /** The backend knows a project by its name. */
  val projectId = RdProjectId(project.name)

  /** The project on the backend, with the models made for it. */
  val solution: Solution = appSession.protocol.solutionModel.solution(projectId)

  init {
    project.putUserData(FRONTEND_PROJECT_SESSION, this)
    appSession.projectSessions[projectId] = this
    ProtocolExtListeners.bind(appSession.protocol.lifetime, this, solution)
  }
}

val ClientProjectSession.protocolModel: Solution
  get() = (this as FrontendProjectSessionImpl).solution

val Project.frontendProjectSession: ClientProjectSession
  get() = getUserData(FRONTEND_PROJECT_SESSION) ?: error("$this is not joined to a backend")

val Project.frontendProjectSessionOrNull: ClientProjectSession?
  get() = getUserData(FRONTEND_PROJECT_SESSION)
