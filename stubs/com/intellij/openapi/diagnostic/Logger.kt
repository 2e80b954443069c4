// Stand-in for the IDE's Logger: writes warnings to stderr.
package com.intellij.openapi.diagnostic

abstract class Logger {
  abstract fun warn(message: String?)
  abstract fun warn(message: String, t: Throwable)
  abstract fun warn(t: Throwable)

  private class StdErrLogger(private val category: String) : Logger() {
    override fun warn(message: String?) = System.err.println("WARN [$category] $message")
    // Prints only the throwable's toString; the IDE's logger records its stack trace.
    override fun warn(message: String, t: Throwable) = warn("$message: $t")
    override fun warn(t: Throwable) = warn(t.toString())
  }

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = StdErrLogger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = StdErrLogger(cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
