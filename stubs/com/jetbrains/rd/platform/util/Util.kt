// Small working replacement for the protocol-side platform utilities: user data as a property,
// and a guard against re-entering.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> userData(key: String): ReadWriteProperty<UserDataHolder, T?> = object : ReadWriteProperty<UserDataHolder, T?> {
  private val dataKey = Key<T>(key)

  override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(dataKey)

  override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(dataKey, value)
}

/** Runs [action] holding [flag], unless the flag is already held. */
fun noReenter(flag: AtomicBoolean, action: () -> Unit) {
  if (!flag.compareAndSet(false, true)) return
  try {
    action()
  }
  finally {
    flag.set(false)
  }
}
