// Plain stand-in for the IDE platform host: a language known by its id; ANY stands for all.
package com.intellij.lang

open class Language(val id: String) {
  companion object {
    @JvmField
    val ANY = Language("")
  }

  override fun toString(): String = "Language($id)"
}
