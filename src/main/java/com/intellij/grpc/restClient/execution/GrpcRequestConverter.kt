/*
 * Connects gRPC to the HTTP client's conversion step: it resolves the request pointer and builds a
 * GrpcRequest from the PSI, and writes a request back out as the GRPC method followed by its URL.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.run.HttpRequestValidationException
import com.intellij.psi.SmartPsiElementPointer

class GrpcRequestConverter : RequestConverter<GrpcRequest>() {

  override fun psiToCommonRequest(requestPsiPointer: SmartPsiElementPointer<HttpRequest>,
                                  substitutor: HttpRequestVariableSubstitutor): GrpcRequest {
    // The pointer's element can be gone after edits, so a validation error is raised instead of
    // passing on null.
    val element = requestPsiPointer.element ?: throw HttpRequestValidationException(
      GrpcBundle.message("dialog.message.unable.to.access.request"))
    return assembleRequestInput(element, substitutor)
  }

  override fun toExternalFormInner(request: GrpcRequest, fileName: String?): String {
    return "$GRPC_METHOD ${request.URL}"
  }

  override fun getRequestType(): Class<GrpcRequest> {
    return GrpcRequest::class.java
  }
}
