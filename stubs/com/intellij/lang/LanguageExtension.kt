// Plain stand-in for the IDE platform host: extensions registered per language, each with the
// "language" id ("" or none for any language) and its "implementationClass".
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName

class LanguageExtensionPoint<T : Any> {
  var language: String = ""
  lateinit var implementationClass: String

  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy { ExtensionPointName.create(implementationClass) as T }
}

open class LanguageExtension<T : Any>(epName: String) {
  private val point = ExtensionPointName<LanguageExtensionPoint<T>>(epName)

  /** The extensions for [language], then those for any language, in registration order. */
  fun allForLanguageOrAny(language: Language): List<T> =
    point.extensionList.filter { it.language == language.id || it.language == Language.ANY.id }
      .sortedBy { it.language != language.id }.map { it.instance }
}
