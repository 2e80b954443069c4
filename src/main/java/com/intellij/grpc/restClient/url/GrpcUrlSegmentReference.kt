/*
 * Base for references that cover one segment of a gRPC request target. It gives the service and
 * method references their access to the project's proto lookups.
 */
package com.intellij.grpc.restClient.url

import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiReferenceBase

internal abstract class GrpcUrlSegmentReference(element: HttpRequestTarget, range: TextRange) : PsiReferenceBase<HttpRequestTarget>(
  element, range) {
  /**
   * Fetches the project-level service on every call, not once per reference.
   */
  protected fun getProtoAccessor(): ProtoFileAccessor = element.project.getService(ProtoFileAccessor::class.java)
}
