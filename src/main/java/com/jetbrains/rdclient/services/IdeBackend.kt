package com.jetbrains.rdclient.services

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.frontendProjectSessionOrNull
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.client.protocolModel

/**
 * The backend a project is joined to.
 */
class IdeBackend(private val project: Project) {
  companion object {
    fun getInstance(project: Project): IdeBackend = project.service()

    /** Null for a project not joined to a backend. */
    fun tryGetInstance(project: Project): IdeBackend? = project.frontendProjectSessionOrNull?.let { getInstance(project) }
  }

  val protocol: Protocol
    get() = project.frontendProjectSession.appSession.getProtocol()

  /** The kind of backend that customizations are registered for; this frontend joins one kind. */
  val kind: String get() = "IDE"

  val codeStructureTreeModel: CodeStructureTreeModel
    get() = project.frontendProjectSession.protocolModel.codeStructureTreeModel
}
