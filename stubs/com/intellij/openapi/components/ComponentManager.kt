// Plain stand-in for the IDE platform host: a container that hands out services made on first
// request. An interface resolves to the implementation plugin.xml names; a constructor may take
// the container itself (application, session or project) and a coroutine scope.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

abstract class ComponentManagerImpl(val descriptor: PluginDescriptor) : ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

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

  private fun createService(serviceClass: Class<*>): Any {
    val implementation = descriptor.services[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass
    val constructor = implementation.declaredConstructors.single { c ->
      c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map { if (it.isInstance(this)) this else coroutineScope }
    return constructor.newInstance(*args.toTypedArray())
  }

  open fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
  }
}
