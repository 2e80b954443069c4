/*
 * Exposes a bundled sample file of gRPC requests as a collection the HTTP client can open. The
 * file is found through the class loader and resolved to a virtual file, and if either step fails
 * an empty map is returned.
 */
package com.intellij.grpc.restClient

import com.intellij.grpc.GrpcBundle
import com.intellij.httpClient.actions.HttpRequestOpenCollectionExternalProvider
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

private const val FILE_PATH = "com/intellij/grpc/restClient/grpc-requests.http"

class GrpcOpenCollectionProvider : HttpRequestOpenCollectionExternalProvider {
  override fun provideCollectionFiles(): Map<String, VirtualFile?> {
    return findFile()?.let {
      mapOf(GrpcBundle.message("grpc.collections.file.name") to it)
    } ?: emptyMap()
  }

  private fun findFile(): VirtualFile? =
    javaClass.classLoader.getResource(FILE_PATH)?.let {
      VirtualFileManager.getInstance().refreshAndFindFileByUrl(VfsUtilCore.convertFromUrl(it))
    }
}
