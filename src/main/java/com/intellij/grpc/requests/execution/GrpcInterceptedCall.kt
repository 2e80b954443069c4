/*
 * Merges user metadata into a client call's headers at start.
 */
package com.intellij.grpc.requests.execution

import io.grpc.ClientCall
import io.grpc.ForwardingClientCall
import io.grpc.Metadata

/**
 * Injects user defined metadata to request.
 */
internal class GrpcInterceptedCall<DynamicRequest, DynamicResponse>(
    private val userDefinedMetadata: Metadata,
    interceptedCall: ClientCall<DynamicRequest, DynamicResponse>
) : ForwardingClientCall.SimpleForwardingClientCall<DynamicRequest, DynamicResponse>(interceptedCall) {

    override fun start(responseListener: ClientCall.Listener<DynamicResponse>?, metadata: Metadata) {
        // Headers go out at start, so the merge must come before super.start.
        metadata.merge(userDefinedMetadata)
        super.start(responseListener, metadata)
    }
}
