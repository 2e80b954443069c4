// Stand-in for the HTTP Client's request PSI: a request line, headers and a body.
package com.intellij.httpClient.http.request.psi

import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost

interface HttpRequest : PsiElement {
  val httpMethod: String
  val scheme: String?
  val requestTarget: HttpRequestTarget?
  val requestBody: HttpRequestMessageBody?
  val headerFieldList: List<HttpHeaderField>
  fun getHttpUrl(substitutor: HttpRequestVariableSubstitutor): String?
}

interface HttpRequestTarget : PsiLanguageInjectionHost {
  val pathAbsolute: HttpPathAbsolute?
}

interface HttpPathAbsolute : PsiElement {
  fun getHttpPath(substitutor: HttpRequestVariableSubstitutor): String?
}

interface HttpHeaderField : PsiElement {
  val name: String
  fun getValue(substitutor: HttpRequestVariableSubstitutor): String
}

interface HttpRequestMessageBody : PsiElement
