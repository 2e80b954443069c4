// Stand-in for the IDE's file utilities.
package com.intellij.openapi.util.io

import java.nio.file.Path

object FileUtil {
  @JvmStatic fun delete(path: Path) { path.toFile().deleteRecursively() }
}

object FileUtilRt {
  @JvmStatic fun getExtension(name: String): String = name.substringAfterLast('.', "")
}
