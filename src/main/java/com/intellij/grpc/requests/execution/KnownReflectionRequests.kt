/*
 * Builds the two server reflection requests used here: one asks for the list of services, and the
 * other asks for the proto file that defines a given symbol.
 */
package com.intellij.grpc.requests.execution

import io.grpc.reflection.v1alpha.ServerReflectionRequest

const val REFLECTION_API_SERVICE_FQN = "grpc.reflection.v1alpha.ServerReflection"
const val REFLECTION_API_METHOD_FQN = "ServerReflectionInfo"
/**
 * Joins to grpc.reflection.v1alpha.ServerReflection.ServerReflectionInfo.
 */
const val REFLECTION_API_FQN = "${REFLECTION_API_SERVICE_FQN}.${REFLECTION_API_METHOD_FQN}"

fun listServicesRequest(): ServerReflectionRequest {
  return ServerReflectionRequest
    .newBuilder()
    .setListServices("true")
    .build()
}

fun findProtoDescriptorsWithSymbolRequest(searchedFqn: String): ServerReflectionRequest {
  return ServerReflectionRequest
    .newBuilder()
    .setFileContainingSymbol(searchedFqn)
    .build()
}
