@file:JvmName("ProtocCliAccessorKt")

package com.intellij.grpc.requests

private const val ACCEPTED_VERSION = "3.24.4"
