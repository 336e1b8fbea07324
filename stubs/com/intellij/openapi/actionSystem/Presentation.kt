// Plain stand-in for the IDE platform host: how an action shows, with client properties.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

class Presentation(var text: String? = null) {
  private val clientProperties = UserDataHolderBase()

  var description: String? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true

  fun <T> getClientProperty(key: Key<T>): T? = clientProperties.getUserData(key)

  fun <T> putClientProperty(key: Key<T>, value: T?) = clientProperties.putUserData(key, value)
}
