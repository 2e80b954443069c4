/*
 * Exposes a project-level modification count that changes only when PSI in protobuf-language files
 * changes, by delegating to the PSI manager's per-language tracker fetched once at construction.
 */
package com.intellij.grpc.endpoints

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.protobuf.lang.PbLanguage
import com.intellij.psi.PsiManager

@Service(Service.Level.PROJECT)
class ProtoEndpointsModificationTracker(project: Project) : ModificationTracker {
  private val modificationTracker = PsiManager.getInstance(project).modificationTracker.forLanguage(PbLanguage)

  override fun getModificationCount(): Long {
    return modificationTracker.getModificationCount()
  }
}
