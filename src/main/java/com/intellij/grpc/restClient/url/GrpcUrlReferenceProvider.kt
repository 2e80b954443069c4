/*
 * Splits a request target into separator-delimited segments after any scheme. It maps the first
 * three segments to authority, service and method references, in that order, and ignores any
 * further segments.
 */
package com.intellij.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.microservices.url.references.AuthorityReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext
import kotlin.math.max

internal class GrpcUrlReferenceProvider : PsiReferenceProvider() {

  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    // Only request targets get references, and any other element gets an empty array.
    if (element !is HttpRequestTarget) return arrayOf()
    // Segments are authority, service and method
    return findKnownSegmentsRanges(element)
      .take(3)
      .mapIndexedNotNull { nodeIdx, range ->
        when (nodeIdx) {
          // The authority reference gets the segment's own text, for example "localhost:8080".
          0 -> AuthorityReference(range.substring(element.text), element as PsiLanguageInjectionHost, range)
          1 -> GrpcServiceUrlReference(element, range)
          2 -> GrpcMethodUrlReference(element, range)
          else -> null
        }
      }
      .toList()
      .toTypedArray()
  }

  // Splits the text after the scheme into slash-separated segment ranges
  private fun findKnownSegmentsRanges(element: HttpRequestTarget): Sequence<TextRange> {
    val text = element.text
    var leftIndex = indexAfterSchemeOrZero(text)

    return sequence {
      do {
        val slashIndex = text.indexOf(SLASH_SEPARATOR, leftIndex)
        if (slashIndex == -1) break
        yield(TextRange.create(leftIndex, slashIndex))
        leftIndex = slashIndex + 1
      }
      while (true)
      // The segment after the last separator is always yielded, and it is empty when the text ends
      // with a separator.
      yield(TextRange.create(leftIndex, max(text.length, leftIndex)))
    }
  }

  private fun indexAfterSchemeOrZero(text: String): Int {
    val indexOfScheme = text.indexOf("://")
    // Without "://" the scan starts at 0, so the first segment is treated as the authority.
    return if (indexOfScheme != -1) indexOfScheme + 3 else 0
  }
}
