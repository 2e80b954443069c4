/*
 * Value key that groups methods by service on one scheme, host and port.
 */
package com.intellij.grpc.requests

data class MethodsByServiceKey(
    val scheme: String,
    val host: String,
    val port: Int,
    val serviceFqn: String,
)
