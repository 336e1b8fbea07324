// Plain stand-in for the IDE platform host: a container that hands out services made on first
// request. An interface resolves to the implementation plugin.xml names; a constructor may take
// the container itself (application, session or project) and a coroutine scope. Each container
// has a message bus with the listeners plugin.xml declares for its level; disposing of it disposes
// of its disposable services.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/** An application service. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

abstract class ComponentManagerImpl(
  val descriptor: PluginDescriptor,
  /** The plugin.xml listeners this container makes, per listener interface name. */
  listenerDeclarations: Map<String, List<String>> = emptyMap(),
) : ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val messageBus: MessageBus = MessageBus { topic -> listenerDeclarations[topic].orEmpty().map { instantiate(Class.forName(it)) } }

  @Volatile
  var isDisposed: Boolean = false
    private set

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return it as T }
    return synchronized(services) {
      services.getOrPut(serviceClass) { createService(serviceClass) } as T
    }
  }

  private fun createService(serviceClass: Class<*>): Any =
    instantiate(descriptor.services[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass)

  fun instantiate(implementation: Class<*>): Any {
    val constructor = implementation.declaredConstructors.single { c ->
      c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it.isInstance(this)) this else coroutineScope }
    return constructor.newInstance(*args.toTypedArray())
  }

  open fun dispose() {
    isDisposed = true
    services.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    coroutineScope.cancel()
  }
}
