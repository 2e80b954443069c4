@file:JvmName("CreateGrpcRequestActionKt")

package com.intellij.grpc.actions

const val GRPC_TEMPLATE_GROUP = "gRPC Request"
const val DEFAULT_GRPC_REQUEST_TEMPLATE = "grpcr"
