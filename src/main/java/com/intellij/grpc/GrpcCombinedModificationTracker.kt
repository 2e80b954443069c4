/*
 * Gives a single project-level modification count that moves whenever PSI in protobuf or HTTP
 * request files changes, by summing the two per-language counters.
 */
package com.intellij.grpc

import com.intellij.httpClient.http.request.HttpRequestLanguage
import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.protobuf.lang.PbLanguage
import com.intellij.psi.PsiManager

/**
 * Combines the PSI modification trackers of the protobuf and HTTP request languages.
 */
@Service(Service.Level.PROJECT)
class GrpcCombinedModificationTracker(val project: Project): ModificationTracker {
  /**
   * The per-language trackers are fetched once, at service construction, and reused for every
   * query.
   */
  private val languageTrackers: List<ModificationTracker> = PsiManager.getInstance(project).run {
    listOf<Language>(PbLanguage, HttpRequestLanguage).map { this.modificationTracker.forLanguage(it) }
  }

  override fun getModificationCount(): Long {
    // When either counter grows, the sum grows too: counts 3 and 5 give 8, and one protobuf edit
    // makes it 9.
    return languageTrackers.sumOf { it.modificationCount }
  }
}
