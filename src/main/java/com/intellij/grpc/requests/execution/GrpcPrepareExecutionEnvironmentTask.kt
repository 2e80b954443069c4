/*
 * Collects a project's proto import roots as plain filesystem paths. The deterministic import
 * paths from the project settings are joined with the paths computed for all import statements,
 * and each URL is reduced to its path. Jar URLs are unpacked: their .proto entries are extracted
 * into a folder under the IDE system directory's "grpc" folder, and that folder's name is the MD5
 * of the path inside the jar. An extraction failure is logged and the folder is deleted, but its
 * path is still returned.
 */
package com.intellij.grpc.requests.execution

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.protobuf.ide.settings.PbImportPathsConfiguration
import com.intellij.protobuf.ide.settings.PbProjectSettings
import com.intellij.util.PathUtil
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.URLUtil
import com.intellij.util.io.ZipUtil
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths

fun extractImportPathsToDisk(project: Project): Collection<String> =
  project
    .let { PbProjectSettings.getInstance(it) }
    .let { PbImportPathsConfiguration.computeDeterministicImportPaths(project, it) }
    .map { it.location }
    .plus(PbImportPathsConfiguration.getOrComputeImportPathsForAllImportStatements(project))
    .map { importUrl ->
      val importPath = URLUtil.extractPath(importUrl)
      // The check looks at the URL scheme, not at the extracted path, so only jar URLs are
      // unpacked.
      if (importUrl.startsWith("jar")) extractCustomProtoFromJar(importPath) else importPath
    }
    .toList()

// Extracts the .proto files of a jar into a folder named after the hash of the jar path
private fun extractCustomProtoFromJar(pathInJar: String): String {
  // The path is hashed in system-independent form, so the same jar path maps to the same folder
  // whatever separators it was written with.
  val protoHash = DigestUtil.md5().also {
    it.update(PathUtil.toSystemIndependentName(pathInJar).toByteArray())
  }.let(DigestUtil::digestToHash)
  val protoPath = tempPluginFolder().resolve(protoHash).toPath()
  // splitJarUrl separates the jar file from the entry inside it. If the path has no jar separator
  // the result is null, and !! throws.
  val jarPath = URLUtil.splitJarUrl(pathInJar)?.first?.let { Path.of(it) }!!

  try {
    // Only entries with the extension "proto" are extracted.
    ZipUtil.extract(jarPath, protoPath, { _, name -> FileUtilRt.getExtension(name) == "proto" }, true)
  } catch (exception: IOException) {
    Logger.getInstance("GrpcPrepareExecutionRequest").warn("Error during extracting proto files from jars", exception)
    // Deleting the folder removes a partial extraction. The return below still reports the
    // folder's path.
    FileUtil.delete(protoPath)
  }

  return protoPath.toAbsolutePath().toString()
}

/**
 * The folder is built from PathManager.getSystemPath(), so it lives outside the project.
 */
private fun tempPluginFolder(): File {
  return Paths.get(PathManager.getSystemPath()).resolve("grpc").toFile()
}
