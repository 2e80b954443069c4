/*
 * Maps an injected body fragment back to its host HTTP request and keeps it only when the request
 * uses the gRPC method, giving null for other requests.
 */
package com.intellij.grpc.json

import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.httpClient.http.request.microservices.getHttpRequestByInjectedBodyFile
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.psi.PsiFile

object GrpcLanguageInjectionUtils {
    fun findGrpcMethodByInjectedFragment(maybeInjectedJson: PsiFile): HttpRequest? =
        maybeInjectedJson.getHttpRequestByInjectedBodyFile()?.takeIf { it.httpMethod == GRPC_METHOD }
}
