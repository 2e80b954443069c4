/*
 * Renders protobuf messages as JSON text and marks response bodies as JSON for display.
 */
package com.intellij.grpc.requests.execution

import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.util.JsonFormat
import com.intellij.httpClient.execution.common.CommonClientBodyFileHint
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry

fun jsonFileHint() = object : CommonClientBodyFileHint {
  override val fileTypeHint: FileType get() = FileTypeRegistry.getInstance().getFileTypeByExtension("json")
  override val fileExtensionHint = "json"
  override val fileNameHint: String? get() = null
}

/**
 * The trailing newline separates consecutive streamed messages.
 */
fun MessageOrBuilder.prettify(): String =
  JsonFormat.printer().print(this) + "\n"
