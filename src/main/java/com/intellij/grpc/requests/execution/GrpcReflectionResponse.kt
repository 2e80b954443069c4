/*
 * Exposes the prettified reflection text as a client response body with a JSON hint, and carries
 * the lazily parsed reply alongside it.
 */
package com.intellij.grpc.requests.execution

import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.httpClient.execution.common.CommonClientResponseBody

class GrpcReflectionResponse(private val rawResponse: String,
                             val lazyParseableReflectionResponse: LazyParseableReflectionResponse) : CommonClientResponse {
  override val body: CommonClientResponseBody get() = CommonClientResponseBody.Text(rawResponse, jsonFileHint())
  /**
   * The time stays null until a caller assigns it.
   */
  override var executionTime: Long? = null
}
