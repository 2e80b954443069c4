/*
 * Schema node listing alternative schemas under oneOf; the vararg stays out of JSON and is copied
 * into a mutable list at construction.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
open class GrpcOneOf(@JsonIgnore private vararg val possibleTypes: GrpcJsonObject?, id: String? = null) :
  GrpcObjectWithId(id) {

  // null entries among the possible types are skipped
  var oneOf: MutableList<GrpcJsonObject>? = possibleTypes.filterNotNull().toMutableList()
}
