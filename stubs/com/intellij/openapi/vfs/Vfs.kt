// Stand-in for the IDE's virtual file system: files over local paths.
package com.intellij.openapi.vfs

import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

abstract class VirtualFile {
  abstract val name: String
  abstract val path: String
  /**
   * Non-null here, so asking for a root's parent throws; the IDE's VirtualFile gives null.
   */
  abstract val parent: VirtualFile
  /**
   * Empty when the name has no dot, where the IDE's VirtualFile gives null.
   */
  val extension: String get() = name.substringAfterLast('.', "")
  abstract fun contentsToString(): String
  override fun equals(other: Any?) = other is VirtualFile && other.javaClass == javaClass && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path
}

class LocalVirtualFile(private val file: Path) : VirtualFile() {
  override val name: String get() = file.fileName.toString()
  override val path: String get() = file.toAbsolutePath().normalize().toString()
  override val parent: VirtualFile get() = LocalVirtualFile(file.toAbsolutePath().parent)
  override fun contentsToString(): String = Files.readString(file)
}

class VirtualFileManager {
  fun refreshAndFindFileByUrl(url: String): VirtualFile? =
    url.removePrefix("file://").let { Paths.get(it) }.takeIf { Files.exists(it) }?.let { LocalVirtualFile(it) }

  companion object {
    private val instance = VirtualFileManager()
    @JvmStatic fun getInstance(): VirtualFileManager = instance
  }
}

object VfsUtilCore {
  @JvmStatic fun convertFromUrl(url: URL): String = "file://" + Paths.get(url.toURI())
}
