/*
 * Resolves localized UI strings by key from the messages.GrpcBundle resource bundle, substituting
 * any given parameters through DynamicBundle's lookup.
 */
package com.intellij.grpc

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

internal const val PATH_TO_BUNDLE = "messages.GrpcBundle"

object GrpcBundle : DynamicBundle(PATH_TO_BUNDLE) {
  @Nls
  fun message(@PropertyKey(resourceBundle = PATH_TO_BUNDLE) key: String, vararg params: Any): String {
    return getMessage(key, *params)
  }
}
