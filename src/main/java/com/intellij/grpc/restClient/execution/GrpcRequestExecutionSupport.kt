/*
 * Registers gRPC support with the HTTP client: it decides which requests it takes and supplies a
 * new handler and converter on each call. The constants here define the method name and the scheme
 * lists that parsing and request identity also use.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestConverter
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RequestHandler
import com.intellij.openapi.project.Project

const val GRPC_METHOD = "GRPC"
const val GRPC_SCHEME = "grpc"
const val GRPCS_SCHEME = "grpcs"

val SECURE_GRPC_SCHEMES_TRIMMED: Collection<String> = setOf("https", GRPCS_SCHEME)
val GRPC_SCHEMES_TRIMMED = listOf(GRPC_SCHEME, GRPCS_SCHEME)
val HTTP_SCHEMES_TRIMMED = listOf("http", "https")


class GrpcRequestExecutionSupport : RequestExecutionSupport<GrpcRequest> {
  override fun canProcess(requestContext: RequestContext): Boolean {
    // Debug runs are never accepted; otherwise a request is taken when its method is GRPC or its
    // scheme is grpc or grpcs, so an http or https URL needs the GRPC method.
    return !requestContext.debugMode && (requestContext.method == GRPC_METHOD || GRPC_SCHEMES_TRIMMED.contains(requestContext.scheme))
  }

  override fun getRequestHandler(): RequestHandler<GrpcRequest> = GrpcRequestHandler()

  override fun getRequestConverter(): RequestConverter<GrpcRequest> = GrpcRequestConverter()

  override fun supportedMethods(project: Project?): Collection<String?> {
    return listOf(GRPC_METHOD)
  }

  override fun supportedMethods(): Collection<String?> {
    return supportedMethods(null)
  }

  override fun getSupportedSchemes(): List<String?> {
    return GRPC_SCHEMES_TRIMMED + HTTP_SCHEMES_TRIMMED
  }

  override fun getNeedsScheme(): Boolean {
    return false
  }
}
