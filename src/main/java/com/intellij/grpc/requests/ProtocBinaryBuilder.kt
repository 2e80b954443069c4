/*
 * Runs protoc to compile a proto file and everything it imports into one binary descriptor set on
 * disk, then returns that file's path. suggestTempBinaryPath picks a fixed location for each proto
 * file and deletes any earlier output there. Because of that, the later existence check passes
 * only if this run of protoc wrote the file. When no protoc executable can be found, the command
 * is skipped and the missing output becomes a RejectedRPCException.
 */
package com.intellij.grpc.requests

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.grpc.GrpcBundle
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import com.intellij.util.io.DigestUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal object ProtocBinaryBuilder {
  fun buildAllRelatedBinaryProtoDescriptors(protoFile: VirtualFile, substitutedImports: Collection<String>): Path {
    val tempBinaryProto = suggestTempBinaryPath(protoFile)
    val cmd = prepareCommandLine(protoFile, substitutedImports, tempBinaryProto)
    // A null command means ProtocCliAccessor returned no executable; falling through lets the
    // existence check report it.
    if (cmd != null) {
      executeCommandAndGetOutputAsString(cmd)
    }
    if (!Files.exists(tempBinaryProto)) {
      logger<ProtocBinaryBuilder>().warn("Binary proto file representation is not available on the disk although an attempt to generate it with protoc compiler was performed")
      throw RejectedRPCException(
        GrpcBundle.message("unable.to.build.binary.proto.file.representation.to.execute.rpc"))
    }
    return tempBinaryProto
  }

  private fun prepareCommandLine(protoFile: VirtualFile, substitutedImports: Collection<String>, tempBinaryProto: Path): GeneralCommandLine? {
    val protocExecutablePath = findProtocExecutablePath() ?: return null
    // Each substituted import and then the proto file's own directory become --proto_path roots,
    // and --include_imports puts every transitively imported file into the set; imports ["/a"] for
    // /p/x.proto give --proto_path=/a --proto_path=/p.
    return GeneralCommandLine(protocExecutablePath,
                              *(substitutedImports + PathUtil.toSystemDependentName(protoFile.parent.path)).map {
                                "--proto_path=$it"
                              }.toTypedArray(),
                              "--include_imports",
                              "--descriptor_set_out=" + PathUtil.toSystemDependentName(tempBinaryProto.toAbsolutePath().toString()),
                              PathUtil.toSystemDependentName(protoFile.path))
      .withWorkDirectory(PathUtil.toSystemDependentName(protoFile.parent.path))
  }

  private fun findProtocExecutablePath(): String? {
    return ProtocCliAccessor.findProtocExecutablePath()
  }

  // The descriptor is placed in a folder named after the MD5 hash of the proto file path
  @JvmStatic
  fun suggestTempBinaryPath(protoFile: VirtualFile): Path {
    val md5 = DigestUtil.md5()
    // Hashing the system-independent form makes the same file map to the same folder whichever
    // separators its path uses.
    md5.update(PathUtil.toSystemIndependentName(protoFile.path).toByteArray())
    val hash = DigestUtil.digestToHash(md5)
    val parentDirectory = GrpcRequestManager.TEMP_BINARY_DESCRIPTOR_FOLDER.resolve(hash)
    if (!Files.exists(parentDirectory)) {
      Files.createDirectories(parentDirectory)
    }
    val tempBinaryProto = parentDirectory.resolve("binaryDescriptor.bin")
    try {
      // Removing the old descriptor keeps a stale one from being returned; a failed delete is only
      // logged.
      Files.deleteIfExists(tempBinaryProto)
    }
    catch (e: IOException) {
      thisLogger().warn(e)
    }
    return tempBinaryProto
  }
}
