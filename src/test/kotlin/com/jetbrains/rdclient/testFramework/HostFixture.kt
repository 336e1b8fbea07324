package com.jetbrains.rdclient.testFramework

import backend.BackendStandIn
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.EdtScheduler
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.client.FrontendProjectSessionImpl

/**
 * Boots the stand-in host with the plug-in's descriptor once for all tests.
 */
object HostFixture {
  val application: Application by lazy { ApplicationManager.start(isUnitTestMode = true) }
}

/**
 * A client session joined to a fresh backend stand-in over its own protocol.
 */
class TestConnection(bound: Boolean = true) : AutoCloseable {
  init {
    HostFixture.application
  }

  val lifetime = LifetimeDefinition()
  val protocol = Protocol(lifetime)
  val backend = BackendStandIn(protocol)
  val session: FrontendAppSessionImpl = onEdt { FrontendAppSessionImpl(protocol).also { if (bound) backend.bind() } }

  /** Opens a project joined to the backend, as the host does. */
  fun openProject(name: String = "project"): ProjectImpl =
    ProjectImpl(name).also { FrontendProjectSessionImpl(it, session) }

  override fun close() {
    onEdt { lifetime.terminate() }
  }
}

fun <T> onEdt(action: () -> T): T = EdtScheduler.runAndFlush(action)

fun dataContext(vararg data: Pair<DataKey<*>, Any>): DataContext = DataContext { id -> data.firstOrNull { it.first.name == id }?.second }
