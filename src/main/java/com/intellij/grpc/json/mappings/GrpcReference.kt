/*
 * Schema node that points elsewhere through $ref; name and prefix are kept out of the JSON output.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcReference(
  @JsonIgnore private val name: String? = null,
  @JsonIgnore private val prefix: String? = "#/definitions/",
  id: String? = null,
) : GrpcObjectWithId(id, false) {

  /**
   * Name Foo with the default prefix gives #/definitions/Foo.
   */
  @JsonProperty("\$ref")
  var ref: String? = "$prefix$name"
}
