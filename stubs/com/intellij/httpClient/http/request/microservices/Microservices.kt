// Stand-in for the HTTP Client's Microservices glue: the injected body's request, the insert handler of a URL's
// last segment, and the line-marker builder that opens a generated request.
package com.intellij.httpClient.http.request.microservices

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.httpClient.actions.generation.HttpRequestUrlsGenerationRequest
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.impl.injectedHosts
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

fun PsiFile.getHttpRequestByInjectedBodyFile(): HttpRequest? = injectedHosts[this]?.parent as? HttpRequest

/** After the last URL segment is inserted, adds a Content-Type header of the first given type when [addBody] is set. */
class LastUrlSegmentInsertHandler(private val contentTypes: List<String>, private val addBody: Boolean) : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) {
    if (!addBody) return
    val document = context.editor.document
    val lineEnd = document.text.indexOf('\n', context.selectionEndOffset).let { if (it < 0) document.text.length else it }
    document.insertString(lineEnd, "\nContent-Type: ${contentTypes.first()}\n\n{}")
  }
}

class OpenInHttpClientLineMarkerBuilder private constructor(private val request: HttpRequestUrlsGenerationRequest) {
  /** A marker whose tooltip is the request text it would open. */
  fun createLineMarkerInfo(element: PsiElement, icon: Icon): RelatedItemLineMarkerInfo<*> =
    RelatedItemLineMarkerInfo(element, icon, request.requestTexts().joinToString("\n"))

  companion object {
    @JvmStatic fun fromGenerationRequest(project: Project, request: HttpRequestUrlsGenerationRequest) = OpenInHttpClientLineMarkerBuilder(request)
  }
}
