// Stand-in for the IDE protobuf plugin's generated-code converters (the extension the plugin implements).
package com.intellij.protobuf.ide.gutter

import com.intellij.lang.Language

interface PbGeneratedCodeConverter {
  fun protoToCodeEntityName(protoName: String): String
  fun codeEntityNameToProtoName(codeEntityName: String): String
  fun generatedFileNameHint(): String
}

interface PbGeneratedCodeConverterProvider {
  val protoConverter: PbGeneratedCodeConverter
  fun acceptsLanguage(language: Language): Boolean
}
