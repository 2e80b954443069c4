/*
 * Value type holding whether the connection is secure, plus the host and port.
 */
package com.intellij.grpc.restClient.execution

data class GrpcRequestIdentity(
  val secureConnection: Boolean,
  val host: String,
  val port: Int,
)
