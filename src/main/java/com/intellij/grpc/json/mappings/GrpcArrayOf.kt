package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * This class represents an array of any json object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcArrayOf(
  @get:JsonInclude(JsonInclude.Include.NON_NULL) var items: GrpcJsonObject? = null,
  id: String? = null,
) : GrpcObjectWithId(id, false) {
  override var type: String? = "array"
}
