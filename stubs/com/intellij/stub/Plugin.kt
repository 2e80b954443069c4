// Part of the stand-in IDE: loads the plugin as the IDE does, from META-INF/plugin.xml on the classpath, and
// creates its extensions, actions and live templates from there and nowhere else.
package com.intellij.stub

import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

/** One registration: the extension point's full name and the element's attributes. */
class Registration(val extensionPoint: String, val attributes: Map<String, String>) {
  val className: String? get() = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["class"]
}

object PluginExtensions {
  private fun parse(resource: String): Element {
    val url = PluginExtensions::class.java.classLoader.getResource(resource) ?: error("$resource is not on the classpath")
    return url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  private val plugin by lazy { parse("META-INF/plugin.xml") }

  /** Every extension registration, in plugin.xml order; `actions` lists the actions under `com.intellij.actions`. */
  val registrations: List<Registration> by lazy {
    plugin.childElements().flatMap { section ->
      when (section.tagName) {
        "extensions" -> section.childElements().map { Registration(section.getAttribute("defaultNs") + "." + it.tagName, it.attributeMap()) }
        "actions" -> section.childElements().map { Registration("com.intellij.actions", it.attributeMap()) }
        else -> emptyList()
      }
    }
  }

  private val instances = ConcurrentHashMap<String, Any>()

  fun instantiate(className: String): Any = instances.getOrPut(className) {
    Class.forName(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }

  /** The extensions registered on [extensionPoint], each created once. */
  @Suppress("UNCHECKED_CAST")
  fun <T> get(extensionPoint: String): List<T> =
    registrations.filter { it.extensionPoint == extensionPoint }.mapNotNull { it.className }.map { instantiate(it) as T }

  fun attributes(extensionPoint: String): List<Map<String, String>> =
    registrations.filter { it.extensionPoint == extensionPoint }.map { it.attributes }
}

/** The live templates of the files registered on com.intellij.defaultLiveTemplates. */
object LiveTemplates {
  private val variable = Regex("\\$(\\w+)\\$")

  /** The text of template [name] in [group], each variable replaced by its default value, or by its name. */
  fun find(name: String, group: String): String? {
    for (file in PluginExtensions.attributes("com.intellij.defaultLiveTemplates").mapNotNull { it["file"] }) {
      val set = PluginExtensions.javaClass.getResourceAsStream(file)?.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }?.documentElement ?: continue
      if (set.getAttribute("group") != group) continue
      val nodes = set.getElementsByTagName("template")
      val template = (0 until nodes.length).map { nodes.item(it) as Element }.firstOrNull { it.getAttribute("name") == name } ?: continue
      val variables = template.getElementsByTagName("variable").let { v -> (0 until v.length).map { v.item(it) as Element } }
        .associate { it.getAttribute("name") to it.getAttribute("defaultValue").removeSurrounding("\"") }
      return variable.replace(template.getAttribute("value")) { m ->
        if (m.groupValues[1] == "END") "" else variables[m.groupValues[1]]?.takeIf { it.isNotEmpty() } ?: m.groupValues[1]
      }
    }
    return null
  }
}
