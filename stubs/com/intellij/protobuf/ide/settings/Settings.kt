// Stand-in for the IDE protobuf plugin's project settings and import paths: the project folder, and the jars on the
// class path that hold the files the project's protos import (protobuf-java's jar holds google/protobuf/*.proto).
package com.intellij.protobuf.ide.settings

import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.PbFileType
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths

class PbProjectSettings(val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): PbProjectSettings = project.getService(PbProjectSettings::class.java)
  }
}

object PbImportPathsConfiguration {
  private val importStatement = Regex("^\\s*import\\s+(?:public\\s+|weak\\s+)?\"([^\"]+)\"", RegexOption.MULTILINE)

  class ImportPathEntry(val location: String)

  /** The project folder, as a file:// URL. */
  @JvmStatic
  fun computeDeterministicImportPaths(project: Project, settings: PbProjectSettings): Iterable<ImportPathEntry> =
    listOf(ImportPathEntry("file://" + project.basePath.toAbsolutePath().normalize()))

  /** For each import of the project's `.proto` files found on the class path and not in the project folder, its jar's root as `jar://<jar path>!/`. */
  @JvmStatic
  fun getOrComputeImportPathsForAllImportStatements(project: Project): Iterable<String> =
    FileTypeIndex.getFiles(PbFileType, GlobalSearchScope.allScope(project))
      .flatMap { file -> importStatement.findAll(file.contentsToString()).map { it.groupValues[1] } }
      .filter { !Files.exists(project.basePath.resolve(it)) }
      .mapNotNull { PbImportPathsConfiguration::class.java.classLoader.getResource(it)?.takeIf { url -> url.protocol == "jar" } }
      .map { "jar://" + Paths.get(URL(it.path.substringBefore("!/")).toURI()) + "!/" }
      .distinct()
}
