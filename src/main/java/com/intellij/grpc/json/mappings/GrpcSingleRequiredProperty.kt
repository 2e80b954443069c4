package com.intellij.grpc.json.mappings

import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Lists the property names that are required.
 */
class GrpcSingleRequiredProperty(@get:JsonInclude(JsonInclude.Include.NON_NULL) var required: MutableList<String>) :
  GrpcJsonObject()
