/*
 * Wraps a server reflection response and extracts, on request, its error text, its service names
 * or its file descriptors, parsing the raw descriptor bytes anew on each call.
 */
package com.intellij.grpc.requests.execution

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.Descriptors
import com.intellij.grpc.requests.assembleSelfContainedBinaryForPrimaryProto
import io.grpc.reflection.v1alpha.ServerReflectionResponse

class LazyParseableReflectionResponse(private val reflectionResponse: ServerReflectionResponse) {
  fun errorOrNull(): String? = reflectionResponse.errorResponse.errorMessage

  fun allProtoDescriptors(): List<FileDescriptorProto> {
    return reflectionResponse
             .fileDescriptorResponse
             ?.fileDescriptorProtoList
             ?.map {
               FileDescriptorProto.parseFrom(it)
             }
           ?: emptyList()
  }

  fun allServicesList(): List<String> {
    return reflectionResponse.listServicesResponse?.serviceList?.map { it.name } ?: emptyList()
  }

  fun selfContainedDescriptor(): Descriptors.FileDescriptor? {
    // The first descriptor counts as the primary file, and an empty list yields null; the list is
    // parsed again for the assembly call.
    val mainProtoFileName = allProtoDescriptors().firstOrNull()?.name
      ?: return null
    return assembleSelfContainedBinaryForPrimaryProto(mainProtoFileName, allProtoDescriptors())
  }
}
