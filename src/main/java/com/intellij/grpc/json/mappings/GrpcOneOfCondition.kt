package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * One can use required property to forbid additional properties to be in the object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcOneOfCondition(items: List<String>) {
  var not: GrpcSingleRequiredProperty? = GrpcSingleRequiredProperty(items.toMutableList())
}
