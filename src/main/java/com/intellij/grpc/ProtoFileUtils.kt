/*
 * Helpers that query the project's protobuf files through the IDE's file-type index and PSI. They
 * check whether a scope holds any proto file, list the proto files lazily as models, hand out
 * modification trackers for invalidating cached results, and decide whether a service method can
 * be run. getAllProtoFiles wraps each PbFile in a smart pointer, so the model keeps finding the
 * file after it is reparsed.
 */
package com.intellij.grpc

import com.intellij.grpc.model.ProtoFileModel
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.protobuf.lang.PbFileType
import com.intellij.protobuf.lang.PbLanguage
import com.intellij.protobuf.lang.psi.PbFile
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import kotlin.sequences.Sequence

fun hasAnyProtoFiles(scope: GlobalSearchScope): Boolean {
  return FileTypeIndex.containsFileOfType(PbFileType, scope)
}

fun getAllProtoFiles(scope: GlobalSearchScope): Sequence<ProtoFileModel> {
  // A scope with no project has no PsiManager to ask, so it yields an empty sequence.
  val project = scope.project ?: return emptySequence()
  // mapNotNull drops indexed files that don't resolve to a PbFile.
  return FileTypeIndex.getFiles(PbFileType, scope).asSequence().mapNotNull {
    PsiManager.getInstance(project).findFile(it) as? PbFile
  }.map {
    ProtoFileModel(SmartPointerManager.createPointer(it))
  }
}

fun getProtoModificationTracker(project: Project): ModificationTracker {
  return PsiManager.getInstance(project).modificationTracker.forLanguage(PbLanguage)
}

fun getProtoAndHttpModificationTracker(project: Project): ModificationTracker {
  return project.service<GrpcCombinedModificationTracker>()
}

fun canExecuteRPC(method: PbServiceMethod): Boolean {
  // Looks only at the first method type, the request. "rpc Upload (stream Order)" gives false,
  // "rpc Buy (Order)" gives true, and a method with no type entry gives false.
  return method.serviceMethodTypeList.firstOrNull()?.isStreaming?.not() ?: false
}
