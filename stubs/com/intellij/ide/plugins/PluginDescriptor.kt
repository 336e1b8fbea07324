// Plain stand-in for the IDE platform host: a tiny reader of META-INF/plugin.xml.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class PluginDescriptor(
  /** Service interface (or class) name to implementation class name. */
  val services: Map<String, String>,
) {
  companion object {
    fun load(resource: String = "/META-INF/plugin.xml"): PluginDescriptor {
      val stream = PluginDescriptor::class.java.getResourceAsStream(resource) ?: error("$resource is not found")
      val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
      val services = HashMap<String, String>()
      for (extensions in root.children("extensions")) {
        for (element in extensions.children()) {
          if (element.tagName.endsWith("Service")) {
            val implementation = element.getAttribute("serviceImplementation")
            services[element.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
          }
        }
      }
      return PluginDescriptor(services)
    }

    private fun Element.children(tag: String? = null): List<Element> =
      (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
  }
}
