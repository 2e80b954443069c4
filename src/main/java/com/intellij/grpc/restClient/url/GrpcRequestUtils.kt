/*
 * Turns a slash path into a dotted name ("/pkg.S/M/" becomes "pkg.S.M") and splits dotted names.
 */
package com.intellij.grpc.restClient.url

internal const val SLASH_SEPARATOR = "/"
internal fun String.prepareFqn() = removePrefix(SLASH_SEPARATOR).removeSuffix(SLASH_SEPARATOR).replace(SLASH_SEPARATOR, ".")

internal fun String.asShortName() = if (contains('.')) substringAfterLast('.') else this
/**
 * "pkg.S" gives prefix "pkg" and short name "S"; a name with no dot gives itself and an empty
 * prefix.
 */
internal fun String.asFqnPrefix() = if (contains('.')) substringBeforeLast('.') else ""
