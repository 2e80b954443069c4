/*
 * Value key: equality and hashing come from scheme, host and port together.
 */
package com.intellij.grpc.requests

data class ServicesKey(val scheme: String, val host: String, val port: Int)
