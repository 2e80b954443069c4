// Stand-in for the IDE's JSON language and PSI (com.intellij.json, com.intellij.json.psi): a tiny tree and a tolerant parser.
package com.intellij.json.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileBase
import com.intellij.psi.PsiNamedElement

object JsonLanguage : Language("JSON")

class JsonFile(project: Project, file: VirtualFile, text: String) : PsiFileBase(project, file, text, JsonLanguage) {
  /** The first value of the file (a body has one), or null for an empty file. */
  val topLevelValue: JsonValue? get() = children.firstOrNull() as? JsonValue
}

abstract class JsonValue(file: PsiFile, range: TextRange) : PsiElementBase(file, range)

class JsonObject(file: PsiFile, range: TextRange) : JsonValue(file, range) {
  val propertyList: List<JsonProperty> get() = children.filterIsInstance<JsonProperty>()
  fun findProperty(name: String): JsonProperty? = propertyList.firstOrNull { it.name == name }
}

class JsonArray(file: PsiFile, range: TextRange) : JsonValue(file, range) {
  val valueList: List<JsonValue> get() = children.filterIsInstance<JsonValue>()
}

/** `"name": value`; its children are the name literal and, once typed, the value. */
class JsonProperty(file: PsiFile, range: TextRange) : PsiElementBase(file, range), PsiNamedElement {
  val nameElement: JsonStringLiteral get() = children.first() as JsonStringLiteral
  override val name: String get() = nameElement.value
  val value: JsonValue? get() = children.getOrNull(1) as? JsonValue
}

abstract class JsonLiteral(file: PsiFile, range: TextRange) : JsonValue(file, range)

class JsonStringLiteral(file: PsiFile, range: TextRange, val value: String) : JsonLiteral(file, range)
class JsonNumberLiteral(file: PsiFile, range: TextRange, val value: Double) : JsonLiteral(file, range)
class JsonBooleanLiteral(file: PsiFile, range: TextRange, val value: Boolean) : JsonLiteral(file, range)
class JsonNullLiteral(file: PsiFile, range: TextRange) : JsonLiteral(file, range)

/** Parses [text] into a [JsonFile]; text being typed (unclosed strings, objects, arrays; missing values) still gives a tree. */
fun parseJsonFile(project: Project, file: VirtualFile, text: String): PsiFile =
  JsonFile(project, file, text).also { jsonFile -> JsonParser(jsonFile, text).parseValue()?.let { jsonFile.add(it) } }

private class JsonParser(private val file: JsonFile, private val text: String) {
  private var pos = 0

  private fun peek(): Char? = text.getOrNull(pos)
  private fun skipWhitespace() {
    while (pos < text.length && text[pos].isWhitespace()) pos++
  }

  /**
   * The value starting after any whitespace, or null when none starts there; [closers] are the closing brackets of the
   * containers around it, which end an unclosed container inside (other stray characters are skipped).
   */
  fun parseValue(closers: String = ""): JsonValue? {
    skipWhitespace()
    val c = peek() ?: return null
    return when {
      c == '{' -> parseObject(closers)
      c == '[' -> parseArray(closers)
      c == '"' -> parseString()
      c == '-' || c.isDigit() -> parseNumber()
      c.isLetter() -> parseWord()
      else -> null
    }
  }

  private fun parseObject(closers: String): JsonObject {
    val start = pos++
    val members = mutableListOf<JsonProperty>()
    while (true) {
      skipWhitespace()
      val c = peek()
      when {
        c == '}' -> { pos++; break }
        c == null || c in closers -> break // unclosed
        c == '"' -> members += parseProperty(closers + '}')
        else -> pos++ // a comma, or a stray character
      }
    }
    return JsonObject(file, TextRange(start, pos)).also { obj -> members.forEach { obj.add(it) } }
  }

  private fun parseProperty(closers: String): JsonProperty {
    val name = parseString()
    var end = pos
    skipWhitespace()
    var value: JsonValue? = null
    if (peek() == ':') {
      pos++
      end = pos
      value = parseValue(closers)
      if (value != null) end = pos
    }
    return JsonProperty(file, TextRange(name.textRange.startOffset, end)).also { property ->
      property.add(name)
      value?.let { property.add(it) }
    }
  }

  private fun parseArray(closers: String): JsonArray {
    val start = pos++
    val items = mutableListOf<JsonValue>()
    while (true) {
      skipWhitespace()
      val c = peek()
      if (c == ']') { pos++; break }
      if (c == null || c in closers) break // unclosed
      val before = pos
      val item = parseValue(closers + ']')
      if (item != null) items += item else if (pos == before) pos++ // a comma, or a stray character
    }
    return JsonArray(file, TextRange(start, pos)).also { array -> items.forEach { array.add(it) } }
  }

  /** A string literal; an unclosed one ends at the line's end. */
  private fun parseString(): JsonStringLiteral {
    val start = pos++
    val value = StringBuilder()
    while (pos < text.length && text[pos] != '"' && text[pos] != '\n') {
      val c = text[pos++]
      if (c != '\\' || pos >= text.length) { value.append(c); continue }
      when (val e = text[pos++]) {
        'n' -> value.append('\n')
        't' -> value.append('\t')
        'r' -> value.append('\r')
        'b' -> value.append('\b')
        'f' -> value.append('\u000c')
        'u' -> text.substring(pos, minOf(pos + 4, text.length)).toIntOrNull(16)?.let { value.append(it.toChar()); pos += 4 }
        else -> value.append(e)
      }
    }
    if (peek() == '"') pos++
    return JsonStringLiteral(file, TextRange(start, pos), value.toString())
  }

  private fun parseNumber(): JsonNumberLiteral {
    val start = pos
    while (pos < text.length && (text[pos].isDigit() || text[pos] in "+-.eE")) pos++
    return JsonNumberLiteral(file, TextRange(start, pos), text.substring(start, pos).toDoubleOrNull() ?: 0.0)
  }

  /** true, false or null; another word (one being typed) is skipped and gives no value. */
  private fun parseWord(): JsonValue? {
    val start = pos
    while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
    val range = TextRange(start, pos)
    return when (text.substring(start, pos)) {
      "true" -> JsonBooleanLiteral(file, range, true)
      "false" -> JsonBooleanLiteral(file, range, false)
      "null" -> JsonNullLiteral(file, range)
      else -> null
    }
  }
}
