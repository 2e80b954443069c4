/*
 * Visits the request targets of GRPC requests and reads the scheme before the first "://". When
 * GrpcRequestExecutionSupport doesn't list that scheme, it reports it. The highlight covers the
 * scheme and its separator, and three fixes are offered: change to grpc, change to grpcs, or
 * remove it.
 */
package com.intellij.grpc.restClient

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.restClient.execution.GRPCS_SCHEME
import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.grpc.restClient.execution.GRPC_SCHEME
import com.intellij.grpc.restClient.execution.GrpcRequestExecutionSupport
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

/**
 * Reports a GRPC request's URL scheme that the gRPC requests don't support, offering to replace or remove it.
 */
class GrpcUnsupportedSchemeInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) {
      // Only targets whose direct parent is a GRPC request are checked; all other elements return
      // at once.
      if (element !is HttpRequestTarget || (element.parent as? HttpRequest)?.httpMethod != GRPC_METHOD) return
      // A target with no "://" has no scheme, so nothing is reported.
      val schemeEnd = element.text.indexOf("://").takeIf { it >= 0 } ?: return
      val scheme = element.text.substring(0, schemeEnd)
      if (scheme in GrpcRequestExecutionSupport().getSupportedSchemes()) return
      holder.registerProblem(element, TextRange(0, schemeEnd + 3), GrpcBundle.message("grpc.schemes.unsupported.problem", scheme),
                             GrpcChangeSchemeFix(GRPC_SCHEME), GrpcChangeSchemeFix(GRPCS_SCHEME), GrpcChangeSchemeFix(""))
    }
  }
}
