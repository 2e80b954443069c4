/*
 * Schema node carrying only a caller-given type string and an optional id.
 */
package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class GrpcPrimitive(override var type: String? = null, id: String? = null) : GrpcObjectWithId(id)
