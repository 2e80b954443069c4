// Stand-in for the IDE protobuf plugin's language and file type.
package com.intellij.protobuf.lang

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

object PbFileType : FileType {
  override val defaultExtension: String = "proto"
}

object PbLanguage : Language("protobuf")
