/*
 * A request to the server reflection service, with an empty body and no metadata, that carries the
 * reflection message separately.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.grpc.requests.execution.REFLECTION_API_FQN
import io.grpc.reflection.v1alpha.ServerReflectionRequest

class GrpcReflectionWrappingRequest(
  host: String, port: Int, scheme: String,
  val effectiveRequest: ServerReflectionRequest?
) : GrpcRequest(
  "$host:$port/$REFLECTION_API_FQN",
  scheme,
  host,
  port,
  REFLECTION_API_FQN,
  "",
  emptyMap()
)
