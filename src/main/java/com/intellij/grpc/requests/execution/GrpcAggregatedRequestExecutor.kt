/*
 * Runs a gRPC request in two stages on one channel. A server reflection request first resolves a
 * self-contained descriptor, and then the local-file executor sends the original request with that
 * descriptor. Each failed step throws RejectedRPCException before the original call goes out: a
 * response that is not a reflection response, a non-blank server error, or a descriptor that
 * cannot be parsed.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.openapi.project.Project
import io.grpc.reflection.v1alpha.ServerReflectionRequest

/**
 * Resolves the file descriptor via a server reflection request, then executes the original request with it.
 */
class GrpcAggregatedRequestExecutor(
    originalRequest: GrpcRequest,
    private val project: Project,
    private val preparedReflectionRequest: ServerReflectionRequest
) : GrpcRequestExecutor(originalRequest) {

    override fun executeUnsafe(): CommonClientResponse {
        // The reflection call and the final call both use this one channel.
        val channel = wrapChannelAndMetadata()

        val initialResponse = GrpcReflectionRequestExecutor(
            originalRequest,
            channel,
            preparedReflectionRequest
        ).executeUnsafe()
            .let { it as? GrpcReflectionResponse }
            ?: throw RejectedRPCException(GrpcBundle.message("reflection.rpc.unsuccessful"))

        // A blank error string counts as no error, so only real server messages abort.
        initialResponse.lazyParseableReflectionResponse.errorOrNull()
            ?.takeUnless { it.isBlank() }
            ?.let { throw RejectedRPCException(GrpcBundle.message("reflection.rpc.unknown.server.error", it)) }

        val selfContainedDescriptor = initialResponse.lazyParseableReflectionResponse.selfContainedDescriptor()
            ?: throw RejectedRPCException(GrpcBundle.message("reflection.rpc.response.parse.error"))

        return GrpcLocalFileBasedRequestExecutor(originalRequest, channel, project, selfContainedDescriptor).executeUnsafe()
    }
}
