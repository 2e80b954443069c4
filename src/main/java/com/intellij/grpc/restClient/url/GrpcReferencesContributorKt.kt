@file:JvmName("GrpcReferencesContributorKt")

package com.intellij.grpc.restClient.url

import com.intellij.patterns.PatternCondition
import com.intellij.util.ProcessingContext

internal fun <T : Any> createCondition(debugName: String, condition: (T, ProcessingContext?) -> Boolean): PatternCondition<T> = object : PatternCondition<T>(debugName) {
  override fun accepts(t: T, context: ProcessingContext?): Boolean = condition(t, context)
}
