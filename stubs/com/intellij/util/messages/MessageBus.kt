// Plain stand-in for the IDE platform host: a message bus. A publisher calls the listeners
// plugin.xml declares for the topic's listener interface, then those subscribed at run time.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

/** [declaredListeners] makes the plugin.xml listeners of a listener interface name. */
class MessageBus(private val declaredListeners: (String) -> List<Any>) {
  private val declared = ConcurrentHashMap<Topic<*>, List<Any>>()
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  private fun listeners(topic: Topic<*>): List<Any> =
    declared.getOrPut(topic) { declaredListeners(topic.listenerClass.name) } + subscribers[topic].orEmpty()

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
      for (listener in listeners(topic)) {
        try {
          method.invoke(listener, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      if (method.returnType == java.lang.Boolean.TYPE) false else null
    } as L

  /** The stand-in makes listeners on first publishing, so there is nothing to preload. */
  fun <L : Any> syncAndPreloadPublisher(topic: Topic<L>): L = syncPublisher(topic)

  fun connect(parent: Disposable? = null): MessageBusConnection = MessageBusConnection(parent)

  inner class MessageBusConnection(parent: Disposable?) : Disposable {
    private val subscriptions = ArrayList<Pair<Topic<*>, Any>>()

    init {
      parent?.let { Disposer.register(it, this) }
    }

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
      subscriptions.add(topic to handler)
    }

    override fun dispose() {
      subscriptions.forEach { (topic, handler) -> subscribers[topic]?.remove(handler) }
    }
  }
}
