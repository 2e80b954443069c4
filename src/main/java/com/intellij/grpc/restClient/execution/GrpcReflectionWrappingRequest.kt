package com.intellij.grpc.restClient.execution

import io.grpc.reflection.v1alpha.ServerReflectionRequest

/**
 * Targets the fixed reflection method, with no request body and no metadata.
 */
class GrpcReflectionWrappingRequest(
  host: String, port: Int, scheme: String,
  val effectiveRequest: ServerReflectionRequest?
) : GrpcRequest(
  "$host:$port/grpc.reflection.v1alpha.ServerReflection.ServerReflectionInfo",
  scheme,
  host,
  port,
  "grpc.reflection.v1alpha.ServerReflection.ServerReflectionInfo",
  "",
  emptyMap()
)
