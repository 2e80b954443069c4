@file:JvmName("GrpcReflectionServiceKt")

package com.intellij.grpc.requests

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto
import com.intellij.grpc.restClient.url.asShortName

fun mapMethodsByServices(descriptors : List<FileDescriptorProto>, key: MethodsByServiceKey) : List<MethodDescriptorProto> =
  descriptors
    .asSequence()
    .flatMap (FileDescriptorProto::getServiceList)
    .find { it.name == key.serviceFqn.asShortName() }
    ?.methodList
    ?.filter { it.clientStreaming.not() }
    ?: emptyList()
