// Small working replacement for the protocol-side client code: the listeners plugin.xml registers
// under com.intellij.rd.protocolExtListener hear of each model made on the protocol that is an
// instance of their listener interface's type argument: root models for the app session, the
// models of a project's solution for the project session.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

interface RootExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}

interface SolutionExtListener<T : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: T)
}

object ProtocolExtListeners {
  private val EP = ExtensionPointName<Any>("com.intellij.rd.protocolExtListener")

  @Suppress("UNCHECKED_CAST")
  private fun <L> listeners(listenerInterface: Class<*>, model: Any): List<L> = EP.extensionList.filter { listener ->
    listener.javaClass.genericInterfaces.any {
      it is ParameterizedType && it.rawType == listenerInterface && (it.actualTypeArguments[0] as Class<*>).isInstance(model)
    }
  } as List<L>

  /** Tells the listeners of each root model [protocol] makes from now on, for [session]. */
  fun bind(protocol: Protocol, session: ClientAppSession) = protocol.extensionCreated.advise(protocol.lifetime) { model ->
    listeners<RootExtListener<Any>>(RootExtListener::class.java, model).forEach { it.extensionCreated(protocol.lifetime, session, model) }
  }

  /** Tells the listeners of each model made on [session]'s [solution]. */
  fun bind(lifetime: Lifetime, session: ClientProjectSession, solution: Solution) = solution.extensionCreated.advise(lifetime) { model ->
    listeners<SolutionExtListener<Any>>(SolutionExtListener::class.java, model).forEach { it.extensionCreated(lifetime, session, model) }
  }
}
