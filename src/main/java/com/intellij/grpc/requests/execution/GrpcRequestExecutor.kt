/*
 * Base class for executors that send a single GrpcRequest. Subclasses implement executeUnsafe and
 * reach the server through wrapChannelAndMetadata, which adds the request's metadata interceptor
 * on top of a channel. That channel is either supplied or fetched from the application-level
 * GrpcSharedChannelPool by the request's identity, and it is resolved lazily once per executor.
 * buildGenericMessage turns the request body's JSON into a DynamicMessage for a given descriptor.
 */
package com.intellij.grpc.requests.execution

import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.util.JsonFormat
import com.intellij.codeWithMe.ClientId
import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.openapi.application.ApplicationManager
import io.grpc.Channel
import io.grpc.ClientInterceptors

abstract class GrpcRequestExecutor(
  protected val originalRequest: GrpcRequest,
  private val givenChannel: Channel? = null
) {

  @Throws(RejectedRPCException::class)
  abstract fun executeUnsafe(): CommonClientResponse

  /**
   * Each call creates a new interceptor, but all of them sit on the same cached channel.
   */
  protected fun wrapChannelAndMetadata(): Channel {
    val metadataInterceptor = GrpcMetadataInterceptor(originalRequest)
    return ClientInterceptors.intercept(cachedChannel, metadataInterceptor)
  }

  /**
   * The pool is consulted only on first use, and the result is reused for every later call on this
   * executor.
   */
  private val cachedChannel: Channel by lazy { givenChannel ?: createChannel() }

  private fun createChannel() =
    ApplicationManager.getApplication()
      .getService(GrpcSharedChannelPool::class.java)
      .let {
        // The message names the class loader and the current client to help diagnose why the
        // service could not be found.
        it ?: throw RuntimeException("Cannot find service ${GrpcSharedChannelPool::class.java.name} " +
                                     "(classloader=${GrpcSharedChannelPool::class.java.classLoader}, client=${ClientId.currentOrNull})")
      }
      .getOrCreateChannel(originalRequest.asIdentity())

  protected fun buildGenericMessage(messageDescriptor: Descriptors.Descriptor): DynamicMessage {
    val builder = DynamicMessage.getDefaultInstance(messageDescriptor).toBuilder()
    try {
      // A blank body leaves the message at its default instance, with every field at its default
      // value.
      if (originalRequest.textToSend.isNotBlank()) {
        JsonFormat.parser().merge(originalRequest.textToSend, builder)
      }
    } catch (e: InvalidProtocolBufferException) {
      // Malformed JSON or unknown fields surface as InvalidProtocolBufferException, which is
      // rethrown as a rejected RPC with a localized message.
      throw RejectedRPCException(GrpcBundle.message("unable.to.build.message.from.provided.request.body"), e)
    }
    return builder.build()
  }
}
