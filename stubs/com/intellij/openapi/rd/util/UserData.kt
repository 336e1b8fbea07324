// Plain stand-in for the IDE platform host: properties kept in a holder's user data.
package com.intellij.openapi.rd.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property kept under a key of its own in the holder's user data. */
fun <T> userData(): ReadWriteProperty<UserDataHolder, T?> {
  val key = Key.create<T>("userData")
  return object : ReadWriteProperty<UserDataHolder, T?> {
    override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T? = thisRef.getUserData(key)

    override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T?) = thisRef.putUserData(key, value)
  }
}
