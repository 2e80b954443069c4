// Stand-in for the IDE protobuf plugin's project settings and import paths: the project folder is the only import path.
package com.intellij.protobuf.ide.settings

import com.intellij.openapi.project.Project

class PbProjectSettings(val project: Project) {
  companion object {
    @JvmStatic fun getInstance(project: Project): PbProjectSettings = project.getService(PbProjectSettings::class.java)
  }
}

object PbImportPathsConfiguration {
  class ImportPathEntry(val location: String)

  /** The project folder, as a file:// URL. */
  @JvmStatic
  fun computeDeterministicImportPaths(project: Project, settings: PbProjectSettings): Iterable<ImportPathEntry> =
    listOf(ImportPathEntry("file://" + project.basePath.toAbsolutePath().normalize()))

  @JvmStatic
  fun getOrComputeImportPathsForAllImportStatements(project: Project): Iterable<String> = emptyList()
}
