// Stand-in for the IDE's I/O helpers: digests, downloads, URL paths and zip extraction.
package com.intellij.util.io

import com.intellij.openapi.progress.ProgressIndicator
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipFile

object DigestUtil {
  @JvmStatic fun md5(): MessageDigest = MessageDigest.getInstance("MD5")
  @JvmStatic fun digestToHash(digest: MessageDigest): String = digest.digest().joinToString("") { "%02x".format(it) }
}

object HttpRequests {
  class Request(private val url: String) {
    /**
     * The indicator is ignored here, so there is no progress or cancellation, unlike the IDE's
     * requests, which report to it.
     */
    fun saveToFile(file: Path, indicator: ProgressIndicator?) {
      Files.createDirectories(file.parent)
      URL(url).openStream().use { Files.copy(it, file) }
    }
  }

  class RequestBuilder(private val url: String) {
    fun <T> connect(processor: (Request) -> T): T = processor(Request(url))
  }

  @JvmStatic fun request(url: String) = RequestBuilder(url)
}

object URLUtil {
  @JvmStatic fun extractPath(url: String): String = url.substringAfter("://")
  @JvmStatic fun splitJarUrl(url: String): Pair<String, String>? =
    url.indexOf("!/").takeIf { it >= 0 }?.let { url.substring(0, it).removePrefix("file:") to url.substring(it + 2) }
}

object ZipUtil {
  fun interface Filter {
    fun accept(file: Any?, name: String): Boolean
  }

  @JvmStatic fun extract(zip: Path, outputDir: Path, filter: Filter, overwrite: Boolean) {
    ZipFile(zip.toFile()).use { zipFile ->
      zipFile.entries().asSequence().filter { !it.isDirectory && filter.accept(null, it.name.substringAfterLast('/')) }.forEach { entry ->
        val target = outputDir.resolve(entry.name)
        if (overwrite || !Files.exists(target)) {
          Files.createDirectories(target.parent)
          zipFile.getInputStream(entry).use { Files.copy(it, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
      }
    }
  }
}
