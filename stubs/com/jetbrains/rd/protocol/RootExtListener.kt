// Small working replacement for the protocol-side code: listeners of an app session's root models,
// registered in plugin.xml as protocol.rootExtListener extensions; each hears of the root models of
// its type the session's protocol makes.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

interface RootExtListener<T : Any> {
  companion object {
    private val EP_NAME = ExtensionPointName<RootExtListener<Any>>("com.intellij.protocol.rootExtListener")

    /** Tells the registered listeners of each root model [protocol] makes from now on, for [session]. */
    fun bind(protocol: Protocol, session: ClientAppSession) = protocol.extensionCreated.advise(protocol.lifetime) { model ->
      for (listener in EP_NAME.extensionList) {
        val type = listener.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
          .single { it.rawType == RootExtListener::class.java }.actualTypeArguments[0] as Class<*>
        if (type.isInstance(model)) listener.extensionCreated(protocol.lifetime, session, model)
      }
    }
  }

  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}
