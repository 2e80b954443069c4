// Stand-in for the IDE protobuf plugin's PSI implementation and parser: a tiny tokenizer and parser for the
// constructs the plugin reads (package, message with fields, map fields, oneofs, nested types, enum, service, rpc).
package com.intellij.protobuf.lang.psi.impl

import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Multimap
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.protobuf.lang.PbLanguage
import com.intellij.protobuf.lang.psi.*
import com.intellij.protobuf.lang.resolve.ProtoSymbolPathReference
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileBase
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.QualifiedName
import java.io.Serializable

/** Parses the text of a `.proto` file into a [PbFile]; text it cannot parse is left out of the tree. */
fun parsePbFile(project: Project, file: VirtualFile, text: String): PsiFile =
  PbFileImpl(project, file, text).also { ProtoParser(it, tokenize(text)).parseFile() }

class PbFileImpl(project: Project, file: VirtualFile, text: String) : PsiFileBase(project, file, text, PbLanguage), PbFile {
  internal var packageName: List<String> = emptyList()
  override val pbFile: PbFile get() = this
  override val packageQualifiedName: QualifiedName get() = QualifiedName(packageName)
}

open class PbElementImpl(file: PbFile, range: TextRange) : PsiElementBase(file, range), PbElement {
  override val pbFile: PbFile get() = containingFile as PbFile
  protected inline fun <reified T> childrenOf(): List<T> = children.filterIsInstance<T>()
}

/** A token such as a name or a keyword (`repeated`). */
class PbLeafImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range)

abstract class PbSymbolImpl(file: PbFile, range: TextRange, override val name: String?) : PbElementImpl(file, range), PbSymbol {
  /** The enclosing symbol's qualified name (or the file's package), then [name]. */
  override val qualifiedName: QualifiedName
    get() {
      val outer = PsiTreeUtil.getParentOfType(this, PbSymbol::class.java)?.qualifiedName ?: pbFile.packageQualifiedName
      return QualifiedName(outer.components + listOfNotNull(name))
    }
}

class PbServiceDefinitionImpl(file: PbFile, range: TextRange, name: String?) : PbSymbolImpl(file, range, name), PbServiceDefinition {
  override val body: PbServiceBody? get() = childrenOf<PbServiceBody>().firstOrNull()
}

class PbServiceBodyImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range), PbServiceBody {
  override val serviceMethodList: List<PbServiceMethod> get() = childrenOf()
}

class PbServiceMethodImpl(file: PbFile, range: TextRange, name: String?, override val identifyingElement: PsiElement?) :
  PbSymbolImpl(file, range, name), PbServiceMethod {
  override val serviceMethodTypeList: List<PbServiceMethodType> get() = childrenOf()
}

class PbServiceMethodTypeImpl(file: PbFile, range: TextRange, override val isStreaming: Boolean) : PbElementImpl(file, range), PbServiceMethodType {
  override val messageTypeName: PbTypeName get() = childrenOf<PbTypeName>().first()
}

class PbMessageDefinitionImpl(file: PbFile, range: TextRange, name: String?) : PbSymbolImpl(file, range, name), PbMessageDefinition {
  override val body: PbMessageBody? get() = childrenOf<PbMessageBody>().firstOrNull()
}

class PbMessageBodyImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range), PbMessageBody {
  override val simpleFieldList: List<PbSimpleField> get() = childrenOf()
  override val mapFieldList: List<PbMapField> get() = childrenOf()
  override val oneofDefinitionList: List<PbOneofDefinition> get() = childrenOf()
}

class PbSimpleFieldImpl(file: PbFile, range: TextRange, override val name: String?, override val declaredLabel: PsiElement?) :
  PbElementImpl(file, range), PbSimpleField {
  override val typeName: PbTypeName get() = childrenOf<PbTypeName>().first()
}

class PbMapFieldImpl(file: PbFile, range: TextRange, override val name: String?) : PbElementImpl(file, range), PbMapField {
  override val valueType: PbTypeName? get() = childrenOf<PbTypeName>().firstOrNull()
}

class PbOneofDefinitionImpl(file: PbFile, range: TextRange, override val name: String?) : PbElementImpl(file, range), PbOneofDefinition {
  override val body: PbOneofBody? get() = childrenOf<PbOneofBody>().firstOrNull()
}

class PbOneofBodyImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range), PbOneofBody {
  override val simpleFieldList: List<PbSimpleField> get() = childrenOf()
}

class PbEnumDefinitionImpl(file: PbFile, range: TextRange, name: String?) : PbSymbolImpl(file, range, name), PbEnumDefinition {
  override val enumValueMap: Multimap<String, PbEnumValue>
    get() = LinkedHashMultimap.create<String, PbEnumValue>().also { map ->
      childrenOf<PbEnumValue>().forEach { value -> value.name?.let { map.put(it, value) } }
    }
}

class PbEnumValueImpl(file: PbFile, range: TextRange, override val name: String?) : PbElementImpl(file, range), PbEnumValue {
  override val numberValue: PbNumberValue? get() = childrenOf<PbNumberValue>().firstOrNull()
}

class PbNumberValueImpl(file: PbFile, range: TextRange, override val number: Serializable) : PbElementImpl(file, range), PbNumberValue

class PbTypeNameImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range), PbTypeName {
  override val symbolPath: PbSymbolPath get() = childrenOf<PbSymbolPath>().first()
  override val effectiveReference: PsiReference? get() = symbolPath.references.firstOrNull()
  override val isFullyQualified: Boolean get() = text.startsWith(".")
}

class PbSymbolPathImpl(file: PbFile, range: TextRange) : PbElementImpl(file, range), PbSymbolPath {
  private val reference: PsiReference? by lazy { if (text in SCALAR_TYPES) null else ProtoSymbolPathReference(this) }
  override val qualifiedName: QualifiedName get() = QualifiedName(text.removePrefix(".").split('.'))
  override fun getReferences(): Array<PsiReference> = listOfNotNull(reference).toTypedArray()
}

private val SCALAR_TYPES = setOf(
  "double", "float", "int32", "int64", "uint32", "uint64", "sint32", "sint64",
  "fixed32", "fixed64", "sfixed32", "sfixed64", "bool", "string", "bytes",
)

private class Token(val text: String, val start: Int, val end: Int)

private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '.'

/** Words (names, dotted names, numbers), quoted strings and single punctuation characters; comments are dropped. */
private fun tokenize(text: String): List<Token> {
  val tokens = mutableListOf<Token>()
  var i = 0
  fun endOf(found: Int, length: Int) = if (found < 0) text.length else found + length
  while (i < text.length) {
    val c = text[i]
    val end = when {
      c.isWhitespace() -> { i++; continue }
      text.startsWith("//", i) -> { i = endOf(text.indexOf('\n', i), 0); continue }
      text.startsWith("/*", i) -> { i = endOf(text.indexOf("*/", i + 2), 2); continue }
      c == '"' || c == '\'' -> {
        var j = i + 1
        while (j < text.length && text[j] != c) j += if (text[j] == '\\') 2 else 1
        minOf(j + 1, text.length)
      }
      isWordChar(c) || (c == '-' && text.getOrNull(i + 1)?.isDigit() == true) -> {
        var j = i + 1
        while (j < text.length && isWordChar(text[j])) j++
        j
      }
      else -> i + 1
    }
    tokens += Token(text.substring(i, end), i, end)
    i = end
  }
  return tokens
}

private class ParseError : RuntimeException()

private class ProtoParser(private val file: PbFileImpl, private val tokens: List<Token>) {
  private var pos = 0

  private fun peek(ahead: Int = 0): String? = tokens.getOrNull(pos + ahead)?.text
  private fun next(): Token = tokens.getOrNull(pos++) ?: throw ParseError()
  private fun expect(text: String): Token = next().also { if (it.text != text) throw ParseError() }
  private fun word(): Token = next().also { if (!isWordChar(it.text[0]) && it.text[0] != '-') throw ParseError() }
  private fun range(start: Token, end: Token) = TextRange(start.start, end.end)
  private fun leaf(token: Token) = PbLeafImpl(file, range(token, token))
  private fun <T : PsiElementBase> T.addAll(children: List<PsiElementBase>): T = also { children.forEach { add(it) } }

  fun parseFile() {
    // The first syntax error drops every later declaration, whereas the IDE's parser recovers and
    // keeps parsing the rest of the file.
    try {
      while (pos < tokens.size) {
        when (peek()) {
          "package" -> { next(); file.packageName = word().text.split('.'); expect(";") }
          "message" -> file.add(message())
          "enum" -> file.add(enum())
          "service" -> file.add(service())
          else -> skipStatement() // syntax, edition, import, option, extend, stray ';'
        }
      }
    } catch (_: ParseError) {
      // the rest of the file stays out of the tree
    }
  }

  /** Skips to the end of a statement: its ';', or the '}' closing a block it opened. Returns the last token. */
  private fun skipStatement(): Token {
    var depth = 0
    while (true) {
      val token = next()
      when (token.text) {
        "{", "(", "[" -> depth++
        ")", "]" -> depth--
        "}" -> if (--depth <= 0) return token
        ";" -> if (depth == 0) return token
      }
    }
  }

  private fun skipFieldOptions() {
    if (peek() == "[") skipStatement().also { if (it.text == ";") pos-- }
  }

  private fun message(): PbMessageDefinitionImpl {
    val start = expect("message")
    val name = word()
    val bodyStart = expect("{")
    val members = mutableListOf<PsiElementBase>()
    while (peek() != "}") {
      when (peek()) {
        "message" -> members += message()
        "enum" -> members += enum()
        "oneof" -> members += oneof()
        "map" -> members += if (peek(1) == "<") mapField() else field()
        "option", "reserved", "extensions", "extend", ";" -> skipStatement()
        else -> members += field()
      }
    }
    val end = expect("}")
    return PbMessageDefinitionImpl(file, range(start, end), name.text).apply {
      add(leaf(name))
      add(PbMessageBodyImpl(file, range(bodyStart, end)).addAll(members))
    }
  }

  private fun field(): PbSimpleFieldImpl {
    val start = tokens[pos]
    val label = if (peek() in setOf("repeated", "optional", "required") && peek(2) != "=") leaf(next()) else null
    val type = typeName(word())
    val name = word()
    expect("=")
    word()
    skipFieldOptions()
    // A proto2 group field has a body where ';' is expected here, so it throws and ends the parse,
    // though the protobuf language allows groups.
    val end = expect(";")
    return PbSimpleFieldImpl(file, range(start, end), name.text, label).apply {
      label?.let { add(it) }
      add(type)
      add(leaf(name))
    }
  }

  private fun mapField(): PbMapFieldImpl {
    val start = expect("map")
    expect("<"); word(); expect(","); val value = word(); expect(">")
    val name = word()
    expect("="); word()
    skipFieldOptions()
    val end = expect(";")
    return PbMapFieldImpl(file, range(start, end), name.text).apply { add(typeName(value)); add(leaf(name)) }
  }

  private fun oneof(): PbOneofDefinitionImpl {
    val start = expect("oneof")
    val name = word()
    val bodyStart = expect("{")
    val fields = mutableListOf<PsiElementBase>()
    while (peek() != "}") {
      if (peek() == "option" || peek() == ";") skipStatement() else fields += field()
    }
    val end = expect("}")
    return PbOneofDefinitionImpl(file, range(start, end), name.text).apply {
      add(leaf(name))
      add(PbOneofBodyImpl(file, range(bodyStart, end)).addAll(fields))
    }
  }

  private fun typeName(token: Token) = PbTypeNameImpl(file, range(token, token)).apply { add(PbSymbolPathImpl(file, range(token, token))) }

  private fun enum(): PbEnumDefinitionImpl {
    val start = expect("enum")
    val name = word()
    expect("{")
    val values = mutableListOf<PsiElementBase>()
    while (peek() != "}") {
      if (peek() in setOf("option", "reserved", ";")) { skipStatement(); continue }
      val valueName = word()
      expect("=")
      val number = word()
      skipFieldOptions()
      val end = expect(";")
      val value: Serializable = runCatching { Integer.decode(number.text) }.getOrDefault(number.text)
      values += PbEnumValueImpl(file, range(valueName, end), valueName.text).apply {
        add(leaf(valueName))
        add(PbNumberValueImpl(file, range(number, number), value))
      }
    }
    val end = expect("}")
    return PbEnumDefinitionImpl(file, range(start, end), name.text).apply { add(leaf(name)); addAll(values) }
  }

  private fun service(): PbServiceDefinitionImpl {
    val start = expect("service")
    val name = word()
    val bodyStart = expect("{")
    val methods = mutableListOf<PsiElementBase>()
    while (peek() != "}") {
      if (peek() == "rpc") methods += method() else skipStatement()
    }
    val end = expect("}")
    return PbServiceDefinitionImpl(file, range(start, end), name.text).apply {
      add(leaf(name))
      add(PbServiceBodyImpl(file, range(bodyStart, end)).addAll(methods))
    }
  }

  private fun method(): PbServiceMethodImpl {
    val start = expect("rpc")
    val name = leaf(word())
    val request = methodType()
    expect("returns")
    val response = methodType()
    val end = if (peek() == "{") skipStatement() else expect(";")
    return PbServiceMethodImpl(file, range(start, end), name.text, name).apply { add(name); add(request); add(response) }
  }

  private fun methodType(): PbServiceMethodTypeImpl {
    val open = expect("(")
    val streaming = peek() == "stream" && peek(1) != ")"
    if (streaming) next()
    val type = typeName(word())
    val close = expect(")")
    return PbServiceMethodTypeImpl(file, range(open, close), streaming).apply { add(type) }
  }
}
