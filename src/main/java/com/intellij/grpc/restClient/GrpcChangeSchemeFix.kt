/*
 * Quick fix that replaces or deletes the scheme prefix of an HTTP request target by editing the
 * document text directly. An empty new scheme selects the remove wording and removes the prefix.
 */
package com.intellij.grpc.restClient

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.grpc.GrpcBundle
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.psi.util.startOffset

internal class GrpcChangeSchemeFix(@param:NlsSafe private val newScheme: String) : LocalQuickFix {
  override fun getFamilyName(): String {
    return if (newScheme.isEmpty()) GrpcBundle.message("grpc.schemes.remove.fix.name")
    else GrpcBundle.message("grpc.schemes.replace.fix.name", newScheme)
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val target = descriptor.psiElement as? HttpRequestTarget ?: return
    val document = target.getContainingFile().getViewProvider().getDocument() ?: return
    // The descriptor range is relative to the target element, so it is shifted by the element's
    // start offset.
    val range = descriptor.textRangeInElement.shiftRight(target.startOffset)
    val effectiveScheme = if (newScheme.isEmpty() || newScheme.endsWith("://")) newScheme else "$newScheme://"
    document.replaceString(range.startOffset, range.endOffset, effectiveScheme)
  }
}
