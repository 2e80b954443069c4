/*
 * Unchecked exception with a localized message, thrown when no descriptor gets built.
 */
package com.intellij.grpc.requests

import org.jetbrains.annotations.Nls

internal class RejectedRPCException(@Nls message: String?, cause: Throwable? = null): RuntimeException(message, cause)
