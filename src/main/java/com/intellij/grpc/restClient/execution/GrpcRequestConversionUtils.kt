/*
 * Builds a GrpcRequest from request PSI: the URL is variable-substituted and parsed to get the
 * scheme, host, port and method name, then variables are filled in the body and the headers.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.grpc.restClient.url.prepareFqn
import com.intellij.httpClient.http.request.HttpRequestPsiConverter
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.util.Url
import com.intellij.util.Urls

internal fun assembleRequestInput(requestPsi: HttpRequest,
                                  substitutor: HttpRequestVariableSubstitutor): GrpcRequest {
  val substitutedUrl = requestPsi.getHttpUrl(substitutor)
  val effectiveUrl = parseUrl(substitutedUrl)
  val scheme = effectiveUrl?.scheme ?: GRPC_SCHEME
  val isSecureHint = SECURE_GRPC_SCHEMES_TRIMMED.contains(scheme)

  // The default port depends on the scheme, so the security hint has to be computed first.
  val (effectiveHost, effectivePort) = parseAuthority(effectiveUrl, isSecureHint)

  val methodFqn = effectiveUrl?.path?.prepareFqn() ?: ""
  val requestBodyText = requestPsi.requestBody?.text
  val requestBody = HttpRequestPsiConverter.fillVariables(requestBodyText ?: "", substitutor, requestPsi.project, null)
  // If a header name repeats, only its last value is kept.
  val headers = requestPsi.headerFieldList.associate { it.name to it.getValue(substitutor) }
  return GrpcRequest(substitutedUrl, scheme, effectiveHost, effectivePort, methodFqn, requestBody, headers)
}

// A URL without a scheme is treated as plain gRPC
private fun parseUrl(substitutedUrl: String?): Url? {
  if (substitutedUrl == null) return null
  val fakeSchemePrefix = if (substitutedUrl.contains("://")) "" else "$GRPC_SCHEME://"
  return Urls.parse(fakeSchemePrefix + substitutedUrl, false)
}

private fun parseAuthority(url: Url?, isSecureHint: Boolean): Pair<String, Int> {
  val authorityParts = url?.authority?.split(":")?.takeIf { it.size <= 2 }
  val defaultPort = if (isSecureHint) 443 else 80
  val effectiveHost = authorityParts?.getOrNull(0) ?: "localhost"
  val effectivePort = authorityParts?.getOrNull(1)?.toIntOrNull() ?: defaultPort
  return effectiveHost to effectivePort
}
