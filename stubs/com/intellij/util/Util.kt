// Stand-in for the IDE's com.intellij.util: ProcessingContext, SmartList, URL parsing, PathUtil.
package com.intellij.util

import java.io.File
import java.net.URI

class ProcessingContext

class SmartList<E> : ArrayList<E>()

interface Url {
  val scheme: String?
  val authority: String?
  val path: String?
}

object Urls {
  /**
   * Ignores asLocalIfNoScheme, unlike the IDE's Urls, which reads a scheme-less string as a local
   * file path.
   */
  @JvmStatic fun parse(url: String, asLocalIfNoScheme: Boolean): Url? {
    val uri = try { URI(url) } catch (e: Exception) { return null }
    return object : Url {
      override val scheme: String? = uri.scheme
      override val authority: String? = uri.rawAuthority
      override val path: String? = uri.rawPath
    }
  }
}

object PathUtil {
  @JvmStatic fun toSystemDependentName(path: String): String = path.replace('/', File.separatorChar)
  @JvmStatic fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
