/*
 * Base of the schema node hierarchy; subclasses override type and additionalProperties, and
 * Jackson leaves either out while it is null.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

@JsonIgnoreProperties(ignoreUnknown = true)
open class GrpcJsonObject(
  @get:JsonInclude(JsonInclude.Include.NON_NULL) open var additionalProperties: Any? = null,
  @get:JsonInclude(JsonInclude.Include.NON_NULL) open var type: String? = null,
)
