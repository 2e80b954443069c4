/*
 * Root schema: an object message that adds the draft-04 $schema marker, named message definitions
 * and optional allOf conditions.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcJsonSchema(
  override var type: String? = "object",
) : GrpcMessage() {

  /**
   * The dollar is escaped so the JSON key is literally $schema, not a Kotlin string template.
   */
  @JsonProperty("\$schema")
  var schema: String? = "http://json-schema.org/draft-04/schema#"

  @Suppress("unused")
  var definitions: MutableMap<String, GrpcMessage> = mutableMapOf()

  @get:JsonInclude(JsonInclude.Include.NON_ABSENT)
  var allOf: MutableList<GrpcOneOfCondition>? = null
}
