/*
 * Maps a proto service name to its Go server name by appending Server (Greeter becomes
 * GreeterServer); the reverse mapping cuts at the last Server.
 */
package com.intellij.grpc.gutter

import com.intellij.protobuf.ide.gutter.PbGeneratedCodeConverter

class GrpcGoGeneratedCodeConverter : PbGeneratedCodeConverter {

  override fun protoToCodeEntityName(protoName: String): String =
    "${protoName}Server"


  override fun codeEntityNameToProtoName(codeEntityName: String): String =
    codeEntityName.substringBeforeLast("Server")

  override fun generatedFileNameHint(): String = ""

}
