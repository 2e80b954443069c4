/*
 * Supplies the path of a protoc executable kept in grpc/protoc under the IDE system directory. An
 * existing file at that path is returned as it is. Otherwise the distribution for the current OS
 * is downloaded straight to that path and marked executable. IOExceptions raised while finding or
 * downloading are logged and give a null result, and so does an OS with no matching distribution.
 */
package com.intellij.grpc.requests

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.PathUtil
import com.intellij.util.io.HttpRequests
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions

internal const val ACCEPTED_VERSION = "3.24.4"

internal object ProtocCliAccessor {
  private val PROTOC_FOLDER = Paths.get(PathManager.getSystemPath()).resolve("grpc/protoc")

  /**
   * Runs once, on first use of the object; if the folder can't be created, that is only logged.
   */
  init {
    try {
      if (!Files.exists(PROTOC_FOLDER)) {
        Files.createDirectories(PROTOC_FOLDER)
      }
    }
    catch (e: IOException) {
      logger<GrpcRequestManager>().warn("Unable to create temp directory for protoc", e)
    }
  }

  fun findProtocExecutablePath(): String? {
    return downloadProtocExecutable()
      ?.absolutePath
      ?.let(PathUtil::toSystemDependentName)
  }

  private fun downloadProtocExecutable(): File? {
    return try {
      val executableLocalPath = assembleLatestExecutableLocalPath()
      if (Files.exists(executableLocalPath)) {
        executableLocalPath.toFile()
      }
      else {
        findOrDownloadExecutable(executableLocalPath)?.apply {
          tunePermissions(this)
        }?.toFile()
      }
    }
    catch (e: IOException) {
      thisLogger().warn("Unable to download protoc executable", e)
      null
    }
  }

  private fun findOrDownloadExecutable(targetPath: Path): Path? {
    // No matching distribution yields null instead of an exception.
    val executableURL = chooseUrlForCurrentOS() ?: return null
    HttpRequests.request(executableURL).connect {
      // The download goes to the final executable path, and progress is reported to the calling
      // thread's indicator.
      it.saveToFile(targetPath, ProgressManager.getInstance().progressIndicator)
    }
    if (Files.exists(targetPath) && Files.isRegularFile(targetPath)) {
      return targetPath
    }
    // A path that is missing or not a regular file after the download is turned into an
    // IOException, which downloadProtocExecutable logs and maps to null.
    throw IOException("Unable to find extracted executable")
  }

  private fun tunePermissions(path: Path) {
    if (!SystemInfo.isWindows) {
      // The owner may read and execute, while group and others may only read; Windows is skipped
      // because it has no POSIX permissions.
      val permissions = PosixFilePermissions.fromString("r-xr--r--")
      Files.setPosixFilePermissions(path, permissions)
    }
  }

  private fun chooseUrlForCurrentOS(): String? {
    return ProtocDistributive.values().firstOrNull { it.acceptsCurrentOS() }?.url
  }

  private fun assembleLatestExecutableLocalPath(): Path {
    val systemDependentExecutableName = if (SystemInfo.isWindows) "protoc.exe" else "protoc"
    return PROTOC_FOLDER.resolve(systemDependentExecutableName)
  }
}
