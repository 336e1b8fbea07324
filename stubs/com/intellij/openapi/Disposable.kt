// Plain stand-in for the IDE platform host: something to dispose of, alone or with a parent.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
