// Stand-in for the Microservices URL references: the authority segment of a URL, and a parser of URL paths.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PartiallyKnownString

/** A reference to the authority part of a URL; it resolves to nothing in a project. */
class AuthorityReference(val authority: String, private val host: PsiLanguageInjectionHost, private val range: TextRange) : PsiReference {
  override fun getElement(): PsiElement = host
  override fun getRangeInElement(): TextRange = range
  override fun resolve(): PsiElement? = null
}

class UrlPksParser(val parseQueryParameters: Boolean = true) {
  var shouldHaveScheme: Boolean = true

  class ParsedPksUrl(val urlPath: UrlPath)

  /** Splits the text after any scheme and authority into path segments. */
  fun parseUrlPath(pks: PartiallyKnownString): ParsedPksUrl {
    var text = pks.text
    if (shouldHaveScheme && text.contains("://")) text = text.substringAfter("://").let { it.substring(it.indexOf('/').coerceAtLeast(0)) }
    if (parseQueryParameters) text = text.substringBefore('?')
    return ParsedPksUrl(UrlPath(text.split('/').filter { it.isNotEmpty() }))
  }
}
