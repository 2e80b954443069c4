/*
 * Resolves the service segment of a gRPC request target to a proto service declaration.
 */
package com.intellij.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

internal class GrpcServiceUrlReference(element: HttpRequestTarget, range: TextRange) : GrpcUrlSegmentReference(element, range) {
  override fun resolve(): PsiElement? {
    val protoAccessor = getProtoAccessor()
    // The whole segment text is used as the lookup name, whether it is qualified or not.
    val fqn = value
    return protoAccessor.findServiceByFqn(fqn)
  }
}
