// Plain stand-in for the IDE platform host: patterns matching objects by class and conditions.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}

abstract class PatternCondition<T>(val debugName: String) {
  abstract fun accepts(t: T, context: ProcessingContext?): Boolean
}

/** Accepts instances of [aClass] that meet every condition added [with]. */
abstract class ObjectPattern<T : Any, Self : ObjectPattern<T, Self>>(private val aClass: Class<T>) : ElementPattern<T> {
  private val conditions = ArrayList<PatternCondition<in T>>()

  @Suppress("UNCHECKED_CAST")
  fun with(condition: PatternCondition<in T>): Self {
    conditions.add(condition)
    return this as Self
  }

  override fun accepts(o: Any?): Boolean {
    if (!aClass.isInstance(o)) return false
    val context = ProcessingContext()
    return conditions.all { it.accepts(aClass.cast(o), context) }
  }
}
