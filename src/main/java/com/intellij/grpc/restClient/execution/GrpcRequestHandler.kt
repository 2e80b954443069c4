/*
 * Runs a gRPC request synchronously through the project's GrpcRequestManager service and turns any
 * failure into a RejectedRPCException with a readable message.
 */
package com.intellij.grpc.restClient.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.GrpcRequestManager
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.RequestHandler
import com.intellij.httpClient.execution.common.RunContext
import java.net.ConnectException

class GrpcRequestHandler : RequestHandler<GrpcRequest> {
  override fun prepareExecutionEnvironment(request: GrpcRequest, runContext: RunContext) {}

  override fun execute(request: GrpcRequest, runContext: RunContext): CommonClientResponse {
    try {
      return runContext.project.getService(GrpcRequestManager::class.java).executeCallSynchronously(request)
    }
    catch (exception: Exception) {
      val cause = exception.cause
      // Order matters: a RejectedRPCException is rethrown unchanged, a refused connection, whether
      // direct or as the cause, reports the authority such as localhost:50051, any other cause
      // reports its own message, and only then is the outer exception's message used.
      throw when {
        exception is RejectedRPCException -> exception
        exception is ConnectException ->
          RejectedRPCException(GrpcBundle.message("connection.refused.0", request.authority), exception)
        cause is ConnectException ->
          RejectedRPCException(GrpcBundle.message("connection.refused.0", request.authority), cause)
        cause != null ->
          RejectedRPCException(GrpcBundle.message("request.ended.with.exception.0", cause.message ?: ""), cause)
        else ->
          RejectedRPCException(GrpcBundle.message("request.ended.with.exception.0", exception.message ?: ""), exception)
      }
    }
  }
}
