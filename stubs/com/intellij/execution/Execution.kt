// Stand-in for the IDE's ExecutionException.
package com.intellij.execution

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)
