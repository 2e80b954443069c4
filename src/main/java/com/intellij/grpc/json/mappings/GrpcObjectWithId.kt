/*
 * Adds an optional id, left out of JSON when null, and passes a Boolean additionalProperties flag
 * up to GrpcJsonObject.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

@JsonIgnoreProperties(ignoreUnknown = true)
open class GrpcObjectWithId(
  @get:JsonInclude(JsonInclude.Include.NON_NULL) var id: String? = null,
  additionalProperties: Boolean? = null,
) : GrpcJsonObject(additionalProperties)
