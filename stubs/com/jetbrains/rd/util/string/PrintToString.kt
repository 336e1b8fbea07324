// Small working replacement for the protocol framework's printer of model values.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = when (this) {
  is Iterable<*> -> joinToString(prefix = "[", postfix = "]") { it.printToString() }
  else -> toString()
}
