/*
 * Describes one RPC method as a URL target for the endpoints URL machinery. It has no scheme and a
 * fixed localhost:8080 authority. Its path is the service's qualified name, a slash, then the
 * method's short name, and it is tagged with the gRPC method marker.
 */
package com.intellij.grpc.endpoints

import com.intellij.grpc.model.ProtoRpcModel
import com.intellij.grpc.model.ProtoServiceModel
import com.intellij.grpc.restClient.execution.GRPC_METHOD
import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PartiallyKnownString

/**
 * Shared by every instance; it does not require a scheme and does not parse query parameters,
 * because the path is built only from names.
 */
private val urlPathParser = UrlPksParser(parseQueryParameters = false).apply {
  shouldHaveScheme = false
}

class ProtoUrlTargetInfo(
  private val serviceModel: ProtoServiceModel,
  private val endpointModel: ProtoRpcModel,
) : UrlTargetInfo {
  override val schemes: List<String>
    get() = emptyList()

  override val authorities: List<Authority>
    get() = listOf(Authority.Exact("localhost:8080"))

  override val path: UrlPath
    get() {
      // For example, service pkg.Greeter with RPC SayHello gives pkg.Greeter/SayHello; the path is
      // re-parsed on every access.
      val stringWithPsiLinks = PartiallyKnownString("${serviceModel.serviceQualifiedName}/${endpointModel.shortName}")
      return urlPathParser.parseUrlPath(stringWithPsiLinks).urlPath
    }

  override fun resolveToPsiElement(): PsiElement? {
    return endpointModel.sourcePsi
  }

  override fun getMethods(): Set<String> {
    return setOf(GRPC_METHOD)
  }
}
