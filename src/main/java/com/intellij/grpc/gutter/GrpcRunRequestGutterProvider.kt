package com.intellij.grpc.gutter

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.GrpcIcons
import com.intellij.grpc.canExecuteRPC
import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.httpClient.actions.generation.HttpRequestUrlPathInfo
import com.intellij.httpClient.actions.generation.HttpRequestUrlsGenerationRequest
import com.intellij.httpClient.actions.generation.RequestUrlContextInfo
import com.intellij.httpClient.executor.util.unwrap
import com.intellij.httpClient.http.request.microservices.OpenInHttpClientLineMarkerBuilder
import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon

/**
 * Adds a gutter icon for opening an executable RPC method in the HTTP client.
 */

class GrpcRunRequestGutterProvider : RelatedItemLineMarkerProvider() {

  override fun getIcon(): Icon = GrpcIcons.Procedure

  override fun getId(): String = "GrpcRunRequestGutterProvider"

  override fun getName(): String = GrpcBundle.message("open.in.http.client.gutter.name")

  override fun collectNavigationMarkers(
    element: PsiElement,
    result: MutableCollection<in RelatedItemLineMarkerInfo<*>>,
  ) {
    if (element !is PbServiceMethod) {
      return
    }

    if (!canExecuteRPC(element)) {
      return
    }

    // The marker is attached to the identifying element rather than the whole method. A null here,
    // or at any step below, means no marker is added.
    val anchorPsiElement = element.identifyingElement ?: return
    val url = assembleUrlFromPsi(element) ?: return
    // Path matching is case-insensitive; if unwrap yields null, the method gets no marker.
    val pathInfo = unwrap(HttpRequestUrlPathInfo.create(element.project, url, setOf(GRPC_METHOD)), caseSensitive = false) ?: return

    val urlContext =
      unwrap(RequestUrlContextInfo.createNonHttp(element.project,
                                                 supportedSchemes = listOf("", "grpcs://"),
                                                 listOf("localhost:8080")), caseSensitive = false) ?: return
    val requestGenerationRequest = HttpRequestUrlsGenerationRequest(listOf(pathInfo), urlContext)

    val openInHttpClientLineMarkerProvider =
      OpenInHttpClientLineMarkerBuilder.fromGenerationRequest(anchorPsiElement.project, requestGenerationRequest)

    result.add(openInHttpClientLineMarkerProvider.createLineMarkerInfo(anchorPsiElement, GrpcIcons.Procedure))
  }

  /**
   * Uses the same qualified-name/method form as endpoint paths, e.g. pkg.Greeter/SayHello. Returns
   * null if there is no enclosing service, the service has no qualified name, or the method has no
   * name.
   */
  private fun assembleUrlFromPsi(serviceMethod: PbServiceMethod): String? {
    val serviceDefinition = PsiTreeUtil.getParentOfType(serviceMethod, PbServiceDefinition::class.java, true)
    val fqn = serviceDefinition?.qualifiedName?.toString() ?: return null
    val methodName = serviceMethod.name ?: return null

    return "$fqn/$methodName"
  }
}
