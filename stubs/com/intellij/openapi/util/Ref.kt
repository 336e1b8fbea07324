// Plain stand-in for the IDE platform host: a holder of one value, empty at first.
package com.intellij.openapi.util

class Ref<T> {
  companion object {
    @JvmStatic
    fun <T> create(): Ref<T> = Ref()
  }

  private var value: T? = null

  val isNull: Boolean get() = value == null

  fun set(value: T) {
    this.value = value
  }

  @Suppress("UNCHECKED_CAST")
  fun get(): T = value as T
}
