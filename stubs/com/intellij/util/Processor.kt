// Plain stand-in for the IDE platform host: a consumer that says whether to go on.
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
