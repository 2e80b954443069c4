package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Placeholder for a message whose type is still being evaluated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
object GrpcMessageBeingEvaluated : GrpcMessage() {
  override var type: String? = "null"
}
