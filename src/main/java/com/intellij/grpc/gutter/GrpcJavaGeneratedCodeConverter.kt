/*
 * Converts between proto service names and Java gRPC generated names, i.e. the ImplBase class
 * nested in the Grpc outer class.
 */
package com.intellij.grpc.gutter

import com.intellij.protobuf.ide.gutter.PbGeneratedCodeConverter

private const val GRPC_SUFFIX = "Grpc"
private const val INNER_BASE_CLASS_SUFFIX = "ImplBase"
private const val BINDABLE_SERVICE_FQN = "io.grpc.BindableService"

class GrpcJavaGeneratedCodeConverter : PbGeneratedCodeConverter {
  override fun protoToCodeEntityName(protoName: String): String {
    val serviceName = protoName.substringAfterLast(".")
    return "${protoName}${GRPC_SUFFIX}.${serviceName}$INNER_BASE_CLASS_SUFFIX"
  }

  override fun codeEntityNameToProtoName(codeEntityName: String): String {
    // For a.b.GreeterGrpc.GreeterImplBase, the second-to-last segment GreeterGrpc yields Greeter.
    // A bare Grpc would cut to blank, so it is kept as is.
    val generatedClassName = codeEntityName.split('.').takeLast(2).firstOrNull() ?: codeEntityName
    return generatedClassName.substringBeforeLast(GRPC_SUFFIX).ifBlank { generatedClassName }
  }

  override fun generatedFileNameHint(): String = BINDABLE_SERVICE_FQN
}
