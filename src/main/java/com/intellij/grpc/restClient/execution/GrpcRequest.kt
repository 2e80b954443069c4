/*
 * Holds one parsed gRPC call: URL, scheme, host, port, method name, body text and metadata, with
 * the HTTP method always set to GRPC.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.httpClient.execution.common.CommonClientRequest

open class GrpcRequest(
  override val URL: String?,
  override val scheme: String,
  val host: String,
  val port: Int,
  val methodFqn: String,
  override val textToSend: String,
  val metadata: Map<String, String>
) : CommonClientRequest {

  override val httpMethod: String = GRPC_METHOD

  val authority: String
    get() = "$host:$port"

  fun asIdentity(): GrpcRequestIdentity {
    // Security is judged from the scheme alone, so only https and grpcs count as secure.
    val isSecure = SECURE_GRPC_SCHEMES_TRIMMED.contains(scheme)
    return GrpcRequestIdentity(isSecure, host, port)
  }
}
