// Plain stand-in for the IDE platform host: a file known by its path.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

open class VirtualFile(val path: String) : UserDataHolder by UserDataHolderBase() {
  val name: String get() = path.substringAfterLast('/')

  override fun toString(): String = path
}
