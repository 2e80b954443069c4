// Stand-in for the HTTP Client's generation results and their unwrapping.
package com.intellij.httpClient.executor.util

class GenerationResult<T>(val value: T?)

fun <T> unwrap(result: GenerationResult<T>, caseSensitive: Boolean): T? = result.value
