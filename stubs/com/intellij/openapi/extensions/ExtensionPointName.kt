// Plain stand-in for the IDE platform host: the extensions plugin.xml registers for a point, made
// once per application. A point with a bean class gets beans with the attributes set on their
// fields; otherwise each extension is an instance of its "implementation" class.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  companion object {
    private val created = ConcurrentHashMap<Pair<ComponentManagerImpl, String>, List<Any>>()

    fun create(className: String): Any {
      val constructor = Class.forName(className).getDeclaredConstructor()
      constructor.isAccessible = true
      return constructor.newInstance()
    }

    private fun createBean(beanClass: String, attributes: Map<String, String>): Any {
      val bean = create(beanClass)
      for ((name, value) in attributes) {
        val field = generateSequence<Class<*>>(bean.javaClass) { it.superclass }.firstNotNullOfOrNull { c ->
          c.declaredFields.firstOrNull { it.name == name }
        } ?: continue
        field.isAccessible = true
        field.set(bean, value)
      }
      return bean
    }
  }

  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() {
      val application = ApplicationManager.getApplication()
      return created.getOrPut(application to name) {
        val beanClass = application.descriptor.extensionPoints[name]
        application.descriptor.extensions[name].orEmpty().map { attributes ->
          if (beanClass != null) createBean(beanClass, attributes) else create(attributes.getValue("implementation"))
        }
      } as List<T>
    }

  val extensions: List<T> get() = extensionList

  /** The first extension [predicate] accepts; a predicate that throws is logged and taken as no. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? =
    extensionList.firstOrNull { logger<ExtensionPointName<*>>().runAndLogException { predicate(it) } == true }
}
