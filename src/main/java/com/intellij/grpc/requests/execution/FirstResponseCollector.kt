/*
 * Holds the first reflection response from a gRPC stream in a future and lets a caller block on it
 * with a timeout. onNext stores only the first value, and onError fails the future. onCompleted
 * does nothing, so a stream that ends with no value leaves the waiter blocked until the timeout.
 */
package com.intellij.grpc.requests.execution

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.requests.RejectedRPCException
import com.intellij.openapi.diagnostic.Logger
import io.grpc.reflection.v1alpha.ServerReflectionResponse
import io.grpc.stub.StreamObserver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Collects only the first response and then discards the rest of responses.
 */
class FirstResponseCollector : StreamObserver<ServerReflectionResponse> {
    private val firstResponse = CompletableFuture<ServerReflectionResponse>()

    fun waitForResponseOrNull(timeout: Long, unit: TimeUnit): ServerReflectionResponse? {
        return try {
            firstResponse.get(timeout, unit)
        }
        catch (exception: TimeoutException) {
            throw RejectedRPCException(GrpcBundle.message("reflection.rpc.no.response.in.timeout"), exception)
        }
        catch (exception: Exception) {
            // Any other failure, such as the onError cause wrapped in an ExecutionException or an
            // interrupt, becomes a generic rejection.
            throw RejectedRPCException(GrpcBundle.message("reflection.rpc.unknown.error"), exception)
        }
    }

    override fun onNext(value: ServerReflectionResponse) {
        // Once the future holds a value or an error, later responses are dropped.
        firstResponse.takeUnless { it.isDone }?.complete(value)
    }

    override fun onError(throwable: Throwable) {
        Logger.getInstance(FirstResponseCollector::class.java).warn("Error while reflective gRPC call execution", throwable)
        firstResponse.completeExceptionally(throwable)
    }

    override fun onCompleted() {}
}
