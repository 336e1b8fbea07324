// Plain stand-in for the IDE platform host: a tiny reader of META-INF/plugin.xml: services,
// extension points and their extensions, application and project listeners.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class PluginDescriptor(
  /** Service interface (or class) name to implementation class name. */
  val services: Map<String, String>,
  /** Extension point name to the bean class its extensions are read into, if it has one. */
  val extensionPoints: Map<String, String?>,
  /** Extension point name to the attributes of each extension, in registration order. */
  val extensions: Map<String, List<Map<String, String>>>,
  /** Listener class names per listener interface (topic) name, by the level that makes them. */
  val applicationListeners: Map<String, List<String>>,
  val projectListeners: Map<String, List<String>>,
) {
  companion object {
    fun load(resource: String = "/META-INF/plugin.xml"): PluginDescriptor {
      val stream = PluginDescriptor::class.java.getResourceAsStream(resource) ?: error("$resource is not found")
      val root = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
      val services = HashMap<String, String>()
      val extensionPoints = HashMap<String, String?>()
      val extensions = HashMap<String, MutableList<Map<String, String>>>()
      for (point in root.children("extensionPoints").flatMap { it.children("extensionPoint") }) {
        extensionPoints[point.getAttribute("qualifiedName")] = point.getAttribute("beanClass").ifEmpty { null }
      }
      for (group in root.children("extensions")) {
        val namespace = group.getAttribute("defaultExtensionNs")
        for (element in group.children()) {
          if (element.tagName.endsWith("Service")) {
            val implementation = element.getAttribute("serviceImplementation")
            services[element.getAttribute("serviceInterface").ifEmpty { implementation }] = implementation
          }
          else {
            extensions.getOrPut("$namespace.${element.tagName}") { ArrayList() }.add(element.attributes())
          }
        }
      }
      fun listeners(tag: String) = root.children(tag).flatMap { it.children("listener") }
        .groupBy({ it.getAttribute("topic") }, { it.getAttribute("class") })
      return PluginDescriptor(services, extensionPoints, extensions, listeners("applicationListeners"), listeners("projectListeners"))
    }

    internal fun Element.children(tag: String? = null): List<Element> =
      (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    internal fun Element.attributes(): Map<String, String> =
      (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
  }
}
