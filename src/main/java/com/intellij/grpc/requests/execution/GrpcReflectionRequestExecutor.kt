/*
 * Runs a gRPC server reflection exchange over the bidirectional ServerReflectionInfo stream and
 * keeps only the first reply. The request is either passed in already parsed or built from the
 * request body's JSON. It is sent once and the stream is half-closed, then the caller blocks for
 * up to five seconds. The reply comes back both as prettified text and in a form that is parsed
 * lazily.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.grpc.restClient.execution.GrpcRequest
import io.grpc.Channel
import io.grpc.MethodDescriptor
import io.grpc.reflection.v1alpha.ServerReflectionGrpc
import io.grpc.reflection.v1alpha.ServerReflectionRequest
import io.grpc.reflection.v1alpha.ServerReflectionResponse
import java.util.concurrent.TimeUnit

class GrpcReflectionRequestExecutor(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null,
  private val givenParsedRequest: ServerReflectionRequest? = null
) :
  GrpcTypedRequestExecutorBase<ServerReflectionRequest, ServerReflectionResponse>(originalRequest, givenChannel) {

  override val methodDescriptor: MethodDescriptor<ServerReflectionRequest, ServerReflectionResponse> =
    ServerReflectionGrpc.getServerReflectionInfoMethod()

  override fun executeBidiStreamingCall(): GrpcReflectionResponse {
    val channel = wrapChannelAndMetadata()
    // A supplied parsed request skips JSON parsing of the body entirely.
    val request = givenParsedRequest ?: assembleReflectionRequest()
    val responseCollector = FirstResponseCollector()
    val streamObserver = ServerReflectionGrpc.newStub(channel).serverReflectionInfo(responseCollector)

    // Exactly one request is sent. onCompleted then tells the server no further requests follow.
    streamObserver.onNext(request)
    streamObserver.onCompleted()

    // A null result after five seconds is reported as a connection timeout for the request's
    // authority.
    val reflectionResponse = responseCollector.waitForResponseOrNull(5, TimeUnit.SECONDS)
                             ?: throw RejectedRPCException(
                               GrpcBundle.message(
                                 "request.execution.connection.timeout.for.address.0",
                                 originalRequest.authority
                               )
                             )

    return GrpcReflectionResponse(
      reflectionResponse.prettify(),
      LazyParseableReflectionResponse(reflectionResponse)
    )
  }

  private fun assembleReflectionRequest(): ServerReflectionRequest {
    // The JSON is first parsed into a DynamicMessage against the reflection descriptor and then
    // merged into the typed builder. A malformed body therefore fails inside buildGenericMessage
    // as RejectedRPCException.
    val descriptor = ServerReflectionRequest.getDescriptor()
    val dynamicRequest = buildGenericMessage(descriptor)

    return ServerReflectionRequest.newBuilder()
      .mergeFrom(dynamicRequest)
      .build()
  }
}
