// Stand-in for the IDE's file types: a file type is known by its extension.
package com.intellij.openapi.fileTypes

interface FileType {
  val defaultExtension: String
}

class FileTypeRegistry {
  fun getFileTypeByExtension(extension: String): FileType = object : FileType {
    override val defaultExtension = extension
  }

  companion object {
    private val instance = FileTypeRegistry()
    @JvmStatic fun getInstance(): FileTypeRegistry = instance
  }
}
