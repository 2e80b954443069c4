/*
 * Supplies the Java name converter only for elements whose language id is JAVA; every read of
 * protoConverter creates a new converter.
 */
package com.intellij.grpc.gutter

import com.intellij.lang.Language
import com.intellij.protobuf.ide.gutter.PbGeneratedCodeConverter
import com.intellij.protobuf.ide.gutter.PbGeneratedCodeConverterProvider

class GrpcJavaGeneratedCodeConverterProvider : PbGeneratedCodeConverterProvider {
  override val protoConverter: PbGeneratedCodeConverter
    get() = GrpcJavaGeneratedCodeConverter()

  override fun acceptsLanguage(language: Language): Boolean {
    return language.id == "JAVA"
  }
}
