/*
 * Runs gRPC calls against a method described by a local proto file, using dynamic messages instead
 * of generated classes. The proto method descriptor is resolved on first use, either from the
 * given file descriptor or from a cached binary descriptor of the project proto file that contains
 * the method. A gRPC method descriptor with dynamic marshallers is then derived from it. Unary
 * calls block for one response and return it as JSON text. Server-streaming calls read the
 * responses inside a shared flow on the IO dispatcher, and the stream ends with an end or error
 * marker.
 */
package com.intellij.grpc.requests.execution

import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.DynamicMessage
import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.getProtoAndHttpModificationTracker
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.grpc.requests.createBinaryProtoDescriptor
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.concurrency.AppExecutorUtil
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ClientCalls
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

@Suppress("UnstableApiUsage")
class GrpcLocalFileBasedRequestExecutor(
  originalRequest: GrpcRequest,
  givenChannel: Channel? = null,
  private val project: Project,
  private val givenFileDescriptor: FileDescriptor? = null,
) : GrpcTypedRequestExecutorBase<DynamicMessage, DynamicMessage>(originalRequest, givenChannel) {

  /**
   * Because the lookup is lazy, a missing proto file or method raises RejectedRPCException from
   * whichever call first reads it, and methodDescriptor reads it too.
   */
  internal val protoMethodDescriptor: MethodDescriptor by lazy { findServiceMethodModelForRequest(project) }
  override val methodDescriptor: io.grpc.MethodDescriptor<DynamicMessage, DynamicMessage> by lazy { grpcDescriptorFromLocalProto(protoMethodDescriptor) }

  override fun executeUnaryCall(): CommonClientResponse {
    val clientCall: ClientCall<DynamicMessage, DynamicMessage> = getClientCall()
    // The request message is built for the method's input type, and the call waits for the single
    // response before rendering it as JSON.
    val responseBody = ClientCalls.blockingUnaryCall(clientCall, buildGenericMessage(protoMethodDescriptor.inputType))
    return singleJsonResponse(responseBody.prettify())
  }

  override fun executeServerStreamingCall(): CommonClientResponse {
    // The call is created only when this flow is collected, and sharing starts lazily with the
    // first subscriber, so no RPC is sent until the stream body is read.
    val flow = flow {
      val clientCall: ClientCall<DynamicMessage, DynamicMessage> = getClientCall()
      val iterator = ClientCalls.blockingServerStreamingCall(clientCall, buildGenericMessage(protoMethodDescriptor.inputType))
      // This is a blocking iterator, and End is emitted only after the server completes normally.
      while (iterator.hasNext()) {
        emit(CommonClientResponseBody.TextStream.Message.Content.Complete(iterator.next().prettify()))
      }
      emit(CommonClientResponseBody.TextStream.Message.ConnectionClosed.End)
    }
      // report the underlying cause of a failed stream, if there is one
      .catch{ e -> emit(CommonClientResponseBody.TextStream.Message.ConnectionClosed.WithError(e.cause ?: e)) }
      .shareIn(CoroutineScope(Dispatchers.IO + CoroutineName("gRPC server stream reading")), SharingStarted.Lazily, 100)
    return jsonStreamResponse(flow)
  }


  fun getClientCall(): ClientCall<DynamicMessage, DynamicMessage> {
    return try {
      // Callbacks run on the application executor, and any failure while wrapping the channel or
      // creating the call is rethrown with the request authority in its message.
      wrapChannelAndMetadata().newCall(methodDescriptor, CallOptions.DEFAULT.withExecutor(AppExecutorUtil.getAppExecutorService()))
    }
    catch (e: Exception) {
      throw RejectedRPCException(GrpcBundle.message("unable.to.create.channel.for.0", originalRequest.authority), e)
    }
  }

  private fun grpcDescriptorFromLocalProto(
    protoMethodDescriptor: MethodDescriptor): io.grpc.MethodDescriptor<DynamicMessage, DynamicMessage> {

    // Each marshaller needs a prototype instance; buildPartial on an empty builder gives one of
    // the right type without checking required fields. The full name joins the service and method,
    // for example "pkg.Svc/Get".
    return io.grpc.MethodDescriptor.newBuilder<DynamicMessage, DynamicMessage>()
      .setType(getMethodType(protoMethodDescriptor))
      .setFullMethodName(
        io.grpc.MethodDescriptor.generateFullMethodName(protoMethodDescriptor.service.fullName,
                                                              protoMethodDescriptor.name))
      .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.newBuilder(protoMethodDescriptor.inputType).buildPartial()))
      .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.newBuilder(protoMethodDescriptor.outputType).buildPartial()))
      .build()
  }

  private fun getMethodType(methodDescriptor: MethodDescriptor): io.grpc.MethodDescriptor.MethodType {
    // For example, a method that streams in both directions maps to BIDI_STREAMING, one with only
    // a server stream maps to SERVER_STREAMING, and one with neither maps to UNARY.
    return if (methodDescriptor.isClientStreaming && methodDescriptor.isServerStreaming) io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING
    else if (methodDescriptor.isClientStreaming) io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING
    else if (methodDescriptor.isServerStreaming) io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING
    else io.grpc.MethodDescriptor.MethodType.UNARY
  }

  private fun findServiceMethodModelForRequest(project: Project): MethodDescriptor {
    // A given descriptor takes precedence over any lookup in the project.
    val fileDescriptor = givenFileDescriptor ?: getOrCreateBinaryProtoDescriptor(project, originalRequest)
    // The match uses the dotted full name across all services in the file, the first match wins,
    // and no match throws.
    fileDescriptor.services.flatMap { it.methods }.find { it.fullName == originalRequest.methodFqn }?.let { return it }
    throw RejectedRPCException(
      GrpcBundle.message("method.not.found.in.proto.descriptor.0", originalRequest.methodFqn))
  }

  private fun getOrCreateBinaryProtoDescriptor(project: Project, grpcRequest: GrpcRequest): FileDescriptor {
    // The result is null when the accessor knows no method with this fqn.
    val protoFile = findProtoFileWithFqn(grpcRequest.methodFqn, project)
                    ?: throw RejectedRPCException(
                      GrpcBundle.message("dialog.message.no.proto.file.found.for.specified.method", grpcRequest.methodFqn))

    // The descriptor is cached on the PSI file and rebuilt after the proto/HTTP modification
    // tracker changes.
    return CachedValuesManager.getManager(project).getCachedValue(protoFile) {
      val virtualFile = protoFile.virtualFile
      val descriptor = createBinaryProtoDescriptor(virtualFile, project)
      return@getCachedValue CachedValueProvider.Result(descriptor, getProtoAndHttpModificationTracker(project))
    }
  }

  private fun findProtoFileWithFqn(
    @NlsSafe fqn: String,
    project: Project,
  ): PsiFile? {
    // The PSI lookup runs under read access, and a missing accessor service raises an error
    // instead of returning null.
    return runReadAction {
      val protoFileAccessor = project.getService(ProtoFileAccessor::class.java)
                              ?: throw serviceNotFoundError(project, ProtoFileAccessor::class.java)
      val method = protoFileAccessor.findMethodByFqn(fqn) ?: return@runReadAction null
      return@runReadAction method.containingFile
    }
  }

  /**
   * The status is fixed to "OK", and the execution time is left null for the caller to set.
   */
  private fun singleJsonResponse(value: String) = object : CommonClientResponse {
    override var executionTime: Long? = null
    override val statusPresentation = "OK"
    override val body: CommonClientResponseBody get() = CommonClientResponseBody.Text(value, jsonFileHint())
  }

  /**
   * No status is set here, so the interface's default applies.
   */
  private fun jsonStreamResponse(messages: SharedFlow<CommonClientResponseBody.TextStream.Message>) = object : CommonClientResponse {
    override var executionTime: Long? = null
    override val body: CommonClientResponseBody get() = CommonClientResponseBody.TextStream(messages, jsonFileHint())
  }

}
