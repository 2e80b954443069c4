package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * This class is used for MAP fields, which are represented as a message.
 *
 * additionalProperties holds the JSON schema object describing the map values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcMapField(typeOrReference: GrpcJsonObject, id: String?) : GrpcMessage(id) {
  override var additionalProperties: Any? = typeOrReference
}
