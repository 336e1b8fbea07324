// Small working replacement for the protocol framework's reactive entities: signals, properties,
// viewable maps and lists. Frontend and backend share the same objects, so what one side fires the other
// receives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.IScheduler
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  /** Where handlers run; null runs them on the firing thread. */
  var scheduler: IScheduler? = null

  fun fire(value: T) {
    for (handler in handlers) {
      scheduler?.queue { handler(value) } ?: handler(value)
    }
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

fun Signal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

open class Property<T>(initial: T) : IPropertyView<T> {
  override val change = Signal<T>()

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  fun set(newValue: T) {
    value = newValue
  }

  /** Calls the handler with the current value and then with every change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }

  /** Gives each value a lifetime that ends when the value changes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: LifetimeDefinition? = null
    advise(lifetime) { value ->
      current?.terminate()
      current = lifetime.createNested().also { handler(it, value) }
    }
  }
}

/** Calls the handler until it returns true. */
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  val nested = lifetime.createNested()
  advise(nested) { if (handler(it)) nested.terminate() }
}

fun <T : Any> IPropertyView<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

/**
 * A map whose entries can be viewed: each entry gets a lifetime that ends when it is removed or
 * replaced.
 */
open class ViewableMap<K : Any, V : Any> : Iterable<Map.Entry<K, V>> {
  private val map = LinkedHashMap<K, V>()
  private val entryLifetimes = HashMap<K, LifetimeDefinition>()
  private val viewers = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()

  val keys: Set<K> get() = map.keys.toSet()
  val values: List<V> get() = map.values.toList()
  val size: Int get() = map.size

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    remove(key)
    map[key] = value
    for ((lifetime, handler) in viewers) startView(lifetime, handler, key, value)
  }

  fun remove(key: K): V? {
    val removed = map.remove(key) ?: return null
    entryLifetimes.remove(key)?.terminate()
    return removed
  }

  override fun iterator(): Iterator<Map.Entry<K, V>> = map.toMap().entries.iterator()

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    val viewer = lifetime to handler
    viewers.add(viewer)
    lifetime.onTermination { viewers.remove(viewer) }
    for ((key, value) in map.toMap()) startView(lifetime, handler, key, value)
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) =
    view(lifetime) { entryLifetime, key, value -> handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(key, value)) }

  private fun startView(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit, key: K, value: V) {
    val entryLifetime = entryLifetimes.getOrPut(key) { LifetimeDefinition() }
    val nested = lifetime.createNested()
    entryLifetime.onTermination { nested.terminate() }
    handler(nested, key, value)
  }
}

interface IViewableList<V : Any> {
  abstract class Event<V> {
    class Add<V>(val newValue: V) : Event<V>()
  }

  val change: ISource<Event<V>>
}

/** Tells of the items added; the stand-in keeps none, as nobody reads them. */
class ViewableList<V : Any> : IViewableList<V> {
  override val change = Signal<IViewableList.Event<V>>()

  fun add(value: V) = change.fire(IViewableList.Event.Add(value))
}
