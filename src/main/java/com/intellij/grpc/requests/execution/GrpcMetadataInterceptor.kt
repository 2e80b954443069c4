/*
 * Turns the request's user-defined metadata into gRPC headers for each call made through the
 * intercepted channel. interceptCall opens the real call on the next channel, builds a fresh
 * Metadata from the request, and hands both to GrpcInterceptedCall. Keys ending in "-bin" are
 * treated as binary and their values are base64-decoded; all other keys are sent as ASCII strings.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.restClient.execution.GrpcRequest
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import java.util.Base64

class GrpcMetadataInterceptor(private val grpcRequest: GrpcRequest) : ClientInterceptor {
    override fun <DynamicRequest : Any?, DynamicResponse : Any?> interceptCall(
        method: MethodDescriptor<DynamicRequest, DynamicResponse>?,
        callOptions: CallOptions?,
        next: Channel
    ): ClientCall<DynamicRequest, DynamicResponse> {
        val interceptedCall = next.newCall(method, callOptions)
        val metadata = assembleUserDefinedMetadata()
        return GrpcInterceptedCall(metadata, interceptedCall)
    }

    private fun assembleUserDefinedMetadata(): Metadata {
        val metadata = Metadata()
        // Metadata.put adds a value rather than replacing one, so a key repeated in the request is
        // sent with several values.
        grpcRequest.metadata.forEach { (key, value) -> updateMetadataEntry(metadata, key, value) }
        return metadata
    }

    private fun updateMetadataEntry(metadata: Metadata, key: String, value: String) {
        // gRPC requires binary header keys to end in "-bin". For example, "trace-bin" takes the
        // binary path, while "user-agent" stays a string.
        if (key.endsWith("-bin")) updateWith(metadata, mapBinaryMetadata(key, value))
        else updateWith(metadata, mapStringMetadata(key, value))
    }

    /**
     * The shared T makes the compiler check that the key's marshaller matches the value type
     * before put.
     */
    private fun <T> updateWith(metadata: Metadata, keyValue: Pair<Metadata.Key<T>, T>) {
        metadata.put(keyValue.first, keyValue.second)
    }

    private fun mapBinaryMetadata(key: String, base64EncodedValue: String): Pair<Metadata.Key<ByteArray>, ByteArray> {
        // The value must be standard base64: "AQI=" decodes to the bytes 1 and 2. Malformed input
        // throws IllegalArgumentException, which escapes interceptCall.
        val decodedValue = Base64.getDecoder().decode(base64EncodedValue) ?: byteArrayOf()
        return Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER) to decodedValue
    }

    private fun mapStringMetadata(key: String, value: String): Pair<Metadata.Key<String>, String> {
        return Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER) to value
    }
}
