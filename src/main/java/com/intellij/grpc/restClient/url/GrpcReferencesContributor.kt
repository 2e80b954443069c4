/*
 * Attaches the gRPC URL references to HTTP request targets whose enclosing request is a gRPC call.
 * Each matching target then gets its references from GrpcUrlReferenceProvider.
 */
package com.intellij.grpc.restClient.url

import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.grpc.restClient.execution.GRPC_SCHEME
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext

internal class GrpcReferencesContributor : PsiReferenceContributor() {
  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(HttpRequestTarget::class.java).with(
        createCondition("isRequestWithGrpcMethod") { target, _ ->
          val parent = PsiTreeUtil.getParentOfType(target, HttpRequest::class.java) ?: return@createCondition false
          // Either the gRPC method keyword or a scheme beginning with the gRPC scheme is enough to
          // match.
          parent.httpMethod == GRPC_METHOD || parent.scheme?.startsWith(GRPC_SCHEME) == true
        }),
      GrpcUrlReferenceProvider()
    )
  }
}

/**
 * Wraps a lambda as a PatternCondition so that a pattern can check it, with debugName naming the
 * condition in pattern diagnostics.
 */
internal fun <T : Any> createCondition(debugName: String, condition: (T, ProcessingContext?) -> Boolean): PatternCondition<T> = object : PatternCondition<T>(debugName) {
  override fun accepts(t: T, context: ProcessingContext?): Boolean = condition(t, context)
}
