// Small working replacement for the protocol framework's collection helpers.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Puts [value] under [key], which must be free, while [lifetime] lives. */
fun <K : Any, V : Any> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  lifetime.bracketIfAlive({ require(putIfAbsent(key, value) == null) { "$key is already added" } }, { remove(key) })
}
