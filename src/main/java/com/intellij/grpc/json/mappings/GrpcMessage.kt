/*
 * Object-typed schema node whose properties map field names to their schemas; additionalProperties
 * defaults to true through GrpcObjectWithId.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
open class GrpcMessage(id: String? = null) : GrpcObjectWithId(id, additionalProperties = true) {

  override var type: String? = "object"

  var properties: MutableMap<String, GrpcJsonObject> = mutableMapOf()
}
