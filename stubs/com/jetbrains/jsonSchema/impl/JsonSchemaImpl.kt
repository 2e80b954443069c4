// Stand-in for the IDE's JSON-schema reader and resolver (com.jetbrains.jsonSchema.impl): schema text into
// JsonSchemaObject trees (with Jackson), and a body position resolved along properties, items, oneOf and $refs.
package com.jetbrains.jsonSchema.impl

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.jsonSchema.extension.JsonPointerPosition
import com.jetbrains.jsonSchema.extension.JsonValueAdapter

class JsonSchemaReader(val file: VirtualFile) {
  /** The schema's root object, or null when the text is not a JSON object. */
  fun read(psiFile: PsiFile): JsonSchemaObject? {
    val tree = try {
      ObjectMapper().readTree(psiFile.text)
    } catch (e: JacksonException) {
      return null
    }
    return if (tree != null && tree.isObject) build(tree, null, "#") else null
  }

  private fun build(node: JsonNode, root: JsonSchemaObject?, pointer: String): JsonSchemaObject {
    val obj = JsonSchemaObject(root, pointer)
    // a sub-schema at pointer/path (each segment escaped as JSON pointers are); only objects are schemas here
    fun child(value: JsonNode?, vararg path: String): JsonSchemaObject? = if (value == null || !value.isObject) null
    else build(value, obj.root, pointer + path.joinToString("") { "/" + it.replace("~", "~0").replace("/", "~1") })

    node.get("id")?.takeIf { it.isTextual }?.let { obj.id = it.asText() }
    node.get("\$ref")?.takeIf { it.isTextual }?.let { obj.ref = it.asText() }
    node.get("type")?.takeIf { it.isTextual }?.let { obj.type = it.asText() }
    node.get("properties")?.properties()?.forEach { (name, value) -> child(value, "properties", name)?.let { obj.properties[name] = it } }
    node.get("definitions")?.properties()?.forEach { (name, value) -> child(value, "definitions", name)?.let { obj.definitions[name] = it } }
    node.get("oneOf")?.takeIf { it.isArray }?.let { variants ->
      obj.oneOf = variants.mapIndexedNotNull { i, value -> child(value, "oneOf", i.toString()) }
    }
    obj.itemsSchema = child(node.get("items"), "items")
    obj.additionalPropertiesSchema = child(node.get("additionalProperties"), "additionalProperties")
    return obj
  }
}

/**
 * Walks [position] from [schema]: each step takes `properties[name]` (or `items` for an array index); where an object
 * has none, its `$ref` target and `oneOf` variants (followed on) are looked through for one that has it, and last its
 * `additionalProperties` schema. The objects reached at the last step are returned as they stand; empty when none is.
 */
class JsonSchemaResolver(
  private val project: Project,
  private val schema: JsonSchemaObject,
  private val position: JsonPointerPosition,
  private val adapter: JsonValueAdapter?,
) {
  fun resolve(): Collection<JsonSchemaObject> {
    var current = listOf(schema)
    for (step in position.steps) {
      current = current.flatMap { stepInto(it, step) }.distinct()
      if (current.isEmpty()) break
    }
    return current
  }

  private fun stepInto(obj: JsonSchemaObject, step: JsonPointerPosition.Step): List<JsonSchemaObject> {
    fun direct(o: JsonSchemaObject) = if (step.name != null) o.properties[step.name] else o.itemsSchema
    direct(obj)?.let { return listOf(it) }
    val candidates = listOf(obj) + alternativesOf(obj, mutableSetOf(obj))
    return candidates.mapNotNull(::direct)
      .ifEmpty { if (step.name != null) candidates.mapNotNull { it.additionalPropertiesSchema } else emptyList() }
  }

  /** What [obj] may stand for besides itself: its `$ref` target and its `oneOf` variants, and theirs in turn. */
  private fun alternativesOf(obj: JsonSchemaObject, seen: MutableSet<JsonSchemaObject>): List<JsonSchemaObject> {
    val next = listOfNotNull(obj.resolveRef(obj.ref)) + obj.oneOf.orEmpty()
    return next.filter { seen.add(it) }.flatMap { listOf(it) + alternativesOf(it, seen) }
  }
}
