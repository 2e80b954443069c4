/*
 * Dispatches a gRPC call to one of four handlers according to the call type in the subclass's
 * method descriptor. Each handler throws RejectedRPCException unless a subclass overrides it, so a
 * subclass implements just the call styles it supports and the rest are rejected with the same
 * message.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import io.grpc.Channel
import io.grpc.MethodDescriptor
import io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING
import io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING
import io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING
import io.grpc.MethodDescriptor.MethodType.UNARY

abstract class GrpcTypedRequestExecutorBase<RequestType, ResponseType>(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null
) : GrpcRequestExecutor(originalRequest, givenChannel) {
  protected abstract val methodDescriptor: MethodDescriptor<RequestType, ResponseType>

  override fun executeUnsafe(): CommonClientResponse {
    // Any other type, such as the UNKNOWN value of the gRPC enum, is rejected with the same
    // message the unoverridden handlers use.
    return when (methodDescriptor.type) {
      UNARY -> executeUnaryCall()
      CLIENT_STREAMING -> executeClientStreamingCall()
      SERVER_STREAMING -> executeServerStreamingCall()
      BIDI_STREAMING -> executeBidiStreamingCall()
      else -> throw RejectedRPCException(GrpcBundle.message("unsupported.method.type.0.is.called", methodDescriptor.type))
    }
  }

  /**
   * This is the default for unary calls, and the three streaming handlers below follow the same
   * pattern.
   */
  protected open fun executeUnaryCall(): CommonClientResponse {
    return unsupportedRpcType()
  }

  protected open fun executeClientStreamingCall(): CommonClientResponse {
    return unsupportedRpcType()
  }

  protected open fun executeServerStreamingCall(): CommonClientResponse {
    return unsupportedRpcType()
  }

  protected open fun executeBidiStreamingCall(): CommonClientResponse {
    return unsupportedRpcType()
  }

  private fun unsupportedRpcType(): CommonClientResponse {
    throw RejectedRPCException(GrpcBundle.message("unsupported.method.type.0.is.called", methodDescriptor.type))
  }
}
