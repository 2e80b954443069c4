/*
 * Registers basic completion on the target of any HTTP-client request whose method is GRPC.
 * Matching positions go to the reflective service-name provider, and targets of other requests get
 * nothing from this contributor.
 */
package com.intellij.grpc.completion

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.grpc.restClient.url.createCondition
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.util.PsiTreeUtil

/**
 * Completes service and method names in the URL of GRPC requests.
 */
class GrpcCompletionContributor : CompletionContributor() {
  init {
    // The condition walks up to the enclosing HttpRequest. A target outside any request gives
    // null, which never equals GRPC_METHOD, so it is not completed.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement(HttpRequestTarget::class.java).with(createCondition("isGrpcRequestTarget") { target, _ ->
             PsiTreeUtil.getParentOfType(target, HttpRequest::class.java)?.httpMethod == GRPC_METHOD
           }),
           GrpcReflectiveServiceNameCompletionProvider())
  }
}
