package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * enum keyword can be used to restrict a value to a fixed set of values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcEnum(id: String? = null, @JsonIgnore private vararg val valuesOrNumbers: Any) :
  GrpcObjectWithId(id, false) {
  var enum: MutableList<Any?> = valuesOrNumbers.toMutableList()
}
