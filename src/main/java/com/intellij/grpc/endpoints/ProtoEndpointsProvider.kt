/*
 * Feeds protobuf services and their RPC methods into the IDE's endpoints view: each proto service
 * found becomes an endpoint group, and each RPC in it becomes an endpoint. Groups are gathered
 * from the proto files in the filter's scope. Presentation, documentation and URL target info are
 * all taken from the RPC model's name and source PSI. Change tracking uses
 * ProtoEndpointsModificationTracker, whose count moves only on protobuf PSI edits.
 */
package com.intellij.grpc.endpoints

import com.intellij.grpc.GrpcBundle
import com.intellij.grpc.GrpcIcons
import com.intellij.grpc.getAllProtoFiles
import com.intellij.grpc.hasAnyProtoFiles
import com.intellij.grpc.model.ProtoRpcModel
import com.intellij.grpc.model.ProtoServiceModel
import com.intellij.microservices.endpoints.EndpointType
import com.intellij.microservices.endpoints.EndpointTypes
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.EndpointsUrlTargetProvider
import com.intellij.microservices.endpoints.FrameworkPresentation
import com.intellij.microservices.endpoints.SearchScopeEndpointsFilter
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

class ProtoEndpointsProvider : EndpointsUrlTargetProvider<ProtoServiceModel, ProtoRpcModel> {
  override fun getEndpointType(): EndpointType = EndpointTypes.API_DEFINITION_TYPE
  override val presentation = FrameworkPresentation("gRPC", GrpcBundle.message("protobuf.specification"), null)

  /**
   * Reports HAS_ENDPOINTS as soon as any proto file exists in the project's all-scope, which
   * includes libraries. Otherwise it reports AVAILABLE, so the provider stays listed even when
   * there are no proto files.
   */
  override fun getStatus(project: Project): EndpointsProvider.Status =
    if (hasAnyProtoFiles(GlobalSearchScope.allScope(project))) EndpointsProvider.Status.HAS_ENDPOINTS
    else EndpointsProvider.Status.AVAILABLE

  override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<ProtoServiceModel> {
    // Only scope-based filters are handled. Any other kind of filter yields no groups instead of
    // scanning the project.
    if (filter !is SearchScopeEndpointsFilter) return emptyList()
    // Services from every proto file in the content scope are flattened into one sequence; files
    // without services contribute nothing.
    return getAllProtoFiles(filter.contentSearchScope).flatMap { it.services }.asIterable()
  }

  override fun getEndpoints(group: ProtoServiceModel): Iterable<ProtoRpcModel> =
    group.rpcModels.asIterable()

  override fun isValidEndpoint(group: ProtoServiceModel, endpoint: ProtoRpcModel): Boolean = endpoint.isValid()

  override fun getEndpointPresentation(group: ProtoServiceModel, endpoint: ProtoRpcModel): ItemPresentation =
    object : ItemPresentation {
      override fun getPresentableText(): String = endpoint.name
      override fun getIcon(unused: Boolean): Icon = GrpcIcons.Procedure
      // Null when the RPC has no source PSI or that PSI has no containing file, so no location is
      // shown.
      override fun getLocationString(): String? = endpoint.sourcePsi?.containingFile?.name
    }

  override fun getDocumentationElement(group: ProtoServiceModel, endpoint: ProtoRpcModel): PsiElement? =
    endpoint.sourcePsi

  /**
   * The service lookup returns the single project-level instance, so all callers share one
   * tracker.
   */
  override fun getModificationTracker(project: Project): ModificationTracker {
    return project.service<ProtoEndpointsModificationTracker>()
  }

  /**
   * Each RPC maps to exactly one URL target, built from its service and method.
   */
  override fun getUrlTargetInfo(group: ProtoServiceModel, endpoint: ProtoRpcModel): Iterable<UrlTargetInfo> {
    return listOf(ProtoUrlTargetInfo(group, endpoint))
  }

  /**
   * Disables the OpenApi panel
   */
  override fun shouldShowOpenApiPanel(): Boolean = false
}
