// Stand-in for the IDE's JSON-schema extension API (com.jetbrains.jsonSchema.extension): the schema-file provider
// interface, and the PSI walker that gives a JSON element's position (property names and array indexes) in its document.
package com.jetbrains.jsonSchema.extension

import com.intellij.json.psi.JsonArray
import com.intellij.json.psi.JsonFile
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonValue
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.jsonSchema.impl.JsonSchemaObject

/** Gives the schema of a JSON file from its content (the plugin: a GRPC request's body). */
interface ContentAwareJsonSchemaFileProvider {
  fun getSchemaFile(psiFile: PsiFile): VirtualFile?
}

/** A path from a document's top-level value: each step a property name or an array index. */
class JsonPointerPosition(val steps: List<Step> = emptyList()) {
  class Step(val name: String?, val index: Int) {
    override fun toString() = name ?: index.toString()
  }

  override fun toString() = steps.joinToString("/", prefix = "/")
}

/** A JSON value seen by the schema code, with its kind. */
class JsonValueAdapter(val delegate: JsonValue) {
  val isObject: Boolean get() = delegate is JsonObject
  val isArray: Boolean get() = delegate is JsonArray
}

abstract class JsonLikePsiWalker {
  /** From [element] (a leaf such as a property's name literal) up to what a schema describes: the property, or a value. */
  abstract fun findElementToCheck(element: PsiElement): PsiElement?

  /** The property names and array indexes from the top-level value down to [element], its own property name included. */
  abstract fun findPosition(element: PsiElement, forward: Boolean): JsonPointerPosition?

  /** An adapter for [element]'s value (a property's value), or null when there is none. */
  abstract fun createValueAdapter(element: PsiElement): JsonValueAdapter?

  companion object {
    /** The walker for [element]'s PSI: one for the JSON PSI, null for any other. */
    fun getWalker(element: PsiElement, schema: JsonSchemaObject): JsonLikePsiWalker? =
      if (element.containingFile is JsonFile) JsonOriginalPsiWalker else null
  }
}

/** The walker over com.intellij.json.psi trees. */
object JsonOriginalPsiWalker : JsonLikePsiWalker() {
  override fun findElementToCheck(element: PsiElement): PsiElement? {
    var current: PsiElement? = element
    while (current != null && current !is JsonFile) {
      if (current is JsonProperty) return current
      if (current is JsonValue) return (current.parent as? JsonProperty)?.takeIf { it.nameElement === current } ?: current
      current = current.parent
    }
    return null
  }

  override fun findPosition(element: PsiElement, forward: Boolean): JsonPointerPosition? {
    val steps = ArrayDeque<JsonPointerPosition.Step>()
    var current: PsiElement = element
    while (current !is JsonFile) {
      val parent = current.parent ?: return null
      if (current is JsonProperty) steps.addFirst(JsonPointerPosition.Step(current.name, -1))
      if (current is JsonValue && parent is JsonArray) steps.addFirst(JsonPointerPosition.Step(null, parent.valueList.indexOf(current)))
      current = parent
    }
    return JsonPointerPosition(steps.toList())
  }

  override fun createValueAdapter(element: PsiElement): JsonValueAdapter? = when (element) {
    is JsonProperty -> element.value?.let(::JsonValueAdapter)
    is JsonValue -> JsonValueAdapter(element)
    else -> null
  }
}
