package com.intellij.grpc.requests

internal data class ServicesKey(val scheme: String, val host: String, val port: Int)
