// Stand-in for the HTTP Client's .http parser: requests separated by ###, each a request line
// `METHOD url`, header lines, a blank line and a body, whose JSON is injected as a file of its own.
package com.intellij.httpClient.http.request.psi.impl

import com.intellij.httpClient.http.request.HttpRequestLanguage
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpHeaderField
import com.intellij.httpClient.http.request.psi.HttpPathAbsolute
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestMessageBody
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.json.psi.parseJsonFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileBase
import com.intellij.testFramework.LightVirtualFile
import java.util.WeakHashMap

class HttpRequestFile(project: Project, file: VirtualFile, text: String) : PsiFileBase(project, file, text, HttpRequestLanguage) {
  val requests: List<HttpRequest> get() = children.filterIsInstance<HttpRequest>()
}

class HttpRequestImpl(file: PsiFile, range: TextRange, override val httpMethod: String) : PsiElementBase(file, range), HttpRequest {
  override var requestTarget: HttpRequestTarget? = null
  override var requestBody: HttpRequestMessageBodyImpl? = null
  override val headerFieldList: List<HttpHeaderField> get() = children.filterIsInstance<HttpHeaderField>()
  override val scheme: String? get() = requestTarget?.text?.takeIf { it.contains("://") }?.substringBefore("://")
  override fun getHttpUrl(substitutor: HttpRequestVariableSubstitutor): String? = requestTarget?.text?.let(substitutor::substitute)
}

class HttpRequestTargetImpl(file: PsiFile, range: TextRange) : PsiElementBase(file, range), HttpRequestTarget {
  override var pathAbsolute: HttpPathAbsolute? = null
}

class HttpPathAbsoluteImpl(file: PsiFile, range: TextRange) : PsiElementBase(file, range), HttpPathAbsolute {
  override fun getHttpPath(substitutor: HttpRequestVariableSubstitutor): String? = substitutor.substitute(text)
}

class HttpHeaderFieldImpl(file: PsiFile, range: TextRange) : PsiElementBase(file, range), HttpHeaderField {
  override val name: String get() = text.substringBefore(':').trim()
  override fun getValue(substitutor: HttpRequestVariableSubstitutor): String = substitutor.substitute(text.substringAfter(':').trim())
}

class HttpRequestMessageBodyImpl(file: PsiFile, range: TextRange) : PsiElementBase(file, range), HttpRequestMessageBody {
  /** The body's JSON as a file of its own; its offsets start at this body's start. */
  val injectedFile: PsiFile by lazy {
    // The body is parsed as JSON whatever its Content-Type, while the IDE's HTTP Client picks the
    // injected language from the request's content type.
    parseJsonFile(project, LightVirtualFile("${containingFile.name}-body.json", text), text).also { injectedHosts[it] = this }
  }
}

internal val injectedHosts = WeakHashMap<PsiFile, HttpRequestMessageBodyImpl>()

fun parseHttpFile(project: Project, file: VirtualFile, text: String): PsiFile {
  val psiFile = HttpRequestFile(project, file, text)
  val lines = Regex(".*(\r?\n|$)").findAll(text).filter { it.value.isNotEmpty() }.map { it.range.first to it.value.trimEnd('\r', '\n') }.toList()
  var index = 0
  while (index < lines.size) {
    val block = mutableListOf<Pair<Int, String>>()
    while (index < lines.size && !lines[index].second.startsWith("###")) block += lines[index++]
    index++
    parseRequest(psiFile, block.dropWhile { it.second.isBlank() || it.second.startsWith("#") || it.second.startsWith("//") })
  }
  return psiFile
}

private fun parseRequest(file: HttpRequestFile, lines: List<Pair<Int, String>>) {
  val (lineStart, requestLine) = lines.firstOrNull() ?: return
  val content = lines.dropLastWhile { it.second.isBlank() }
  val end = content.last().let { it.first + it.second.length }
  val words = Regex("\\S+").findAll(requestLine).toList()
  val method = if (words.size > 1) words[0].value else "GET"
  val url = (if (words.size > 1) words[1] else words[0])
  val request = file.add(HttpRequestImpl(file, TextRange(lineStart, end), method))
  val urlStart = lineStart + url.range.first
  val target = request.add(HttpRequestTargetImpl(file, TextRange(urlStart, urlStart + url.value.length)))
  request.requestTarget = target
  val authorityStart = url.value.indexOf("://").let { if (it >= 0) it + 3 else 0 }
  url.value.indexOf('/', authorityStart).takeIf { it >= 0 }?.let {
    target.pathAbsolute = target.add(HttpPathAbsoluteImpl(file, TextRange(urlStart + it, urlStart + url.value.length)))
  }
  // Each non-blank line after the request line becomes a header here, while the IDE's HTTP Client
  // also reads indented lines right after the request line as parts of the URL.
  var i = 1
  while (i < content.size && content[i].second.isNotBlank()) {
    val (start, line) = content[i++]
    request.add(HttpHeaderFieldImpl(file, TextRange(start, start + line.length)))
  }
  // Everything from the first non-blank line after the headers to the block's end becomes the
  // body, including any > response-handler or <> lines, which the IDE's HTTP Client parses apart.
  while (i < content.size && content[i].second.isBlank()) i++
  if (i < content.size) request.requestBody = request.add(HttpRequestMessageBodyImpl(file, TextRange(content[i].first, end)))
}
