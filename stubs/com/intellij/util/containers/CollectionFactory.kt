// Plain stand-in for the IDE platform host: collections. The stand-in's map holds its keys
// strongly; keys that keep Any's equals are told apart by identity.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  @JvmStatic
  fun <K : Any, V : Any> createConcurrentWeakIdentityMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
