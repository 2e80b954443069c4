@file:JvmName("GrpcBundleKt")

package com.intellij.grpc

internal const val PATH_TO_BUNDLE = "messages.GrpcBundle"
