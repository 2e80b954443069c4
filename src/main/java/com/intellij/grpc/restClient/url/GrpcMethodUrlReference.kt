/*
 * Resolves the method segment of a gRPC request target to a proto method declaration. It builds a
 * fully qualified name from the sibling service segment and this segment, then looks it up through
 * the project's proto accessor.
 */
package com.intellij.grpc.restClient.url

import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

internal class GrpcMethodUrlReference(element: HttpRequestTarget, range: TextRange) : GrpcUrlSegmentReference(element, range) {
  override fun resolve(): PsiElement? {
    val fqn = assembleMethodFqn()
    return getProtoAccessor().findMethodByFqn(fqn)
  }

  private fun assembleMethodFqn(): String {
    // During completion the element is a copy, so the service reference is read from the original
    // element.
    val originalElement = CompletionUtil.getOriginalOrSelf(element)
    val serviceFqnMaybe = originalElement.references
      .filterIsInstance<GrpcServiceUrlReference>()
      .singleOrNull()
      ?.value
    val methodName = value
    // Only a qualified service name is prepended to the method name
    val serviceFqn = serviceFqnMaybe?.takeIf { it.contains('.') }
    // For example, "pkg.Greeter" and "SayHello" give "pkg.Greeter.SayHello", while "Greeter" and
    // "SayHello" give just "SayHello".
    return listOfNotNull(serviceFqn, methodName)
      .joinToString(".")
      .prepareFqn()
  }
}
