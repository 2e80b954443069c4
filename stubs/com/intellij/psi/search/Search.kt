// Stand-in for the IDE's search scopes and file type index: the files of the project folder.
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import kotlin.streams.toList

abstract class GlobalSearchScope(val project: Project?) {
  companion object {
    @JvmStatic fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
  }
}

object FileTypeIndex {
  @JvmStatic fun getFiles(fileType: FileType, scope: GlobalSearchScope): Collection<VirtualFile> {
    val root = scope.project?.basePath ?: return emptyList()
    // Only names ending in the default extension match here, while the IDE's index goes by each
    // file's assigned type.
    return Files.walk(root).use { paths ->
      paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith("." + fileType.defaultExtension) }.sorted().toList()
    }.map { LocalVirtualFile(it) }
  }

  @JvmStatic fun containsFileOfType(fileType: FileType, scope: GlobalSearchScope): Boolean = getFiles(fileType, scope).isNotEmpty()
}
