// Stand-in for the Microservices endpoints API: providers of endpoint groups over a search scope.
package com.intellij.microservices.endpoints

import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

class EndpointType(val name: String)

object EndpointTypes {
  @JvmField val API_DEFINITION_TYPE = EndpointType("API-Definition")
}

interface EndpointsFilter

class SearchScopeEndpointsFilter(val contentSearchScope: GlobalSearchScope) : EndpointsFilter

class FrameworkPresentation(val queryTag: String, val title: String, val icon: Icon?)

interface EndpointsProvider<G : Any, E : Any> {
  enum class Status { HAS_ENDPOINTS, AVAILABLE }

  fun getEndpointType(): EndpointType
  val presentation: FrameworkPresentation
  fun getStatus(project: Project): Status
  fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<G>
  fun getEndpoints(group: G): Iterable<E>
  fun isValidEndpoint(group: G, endpoint: E): Boolean
  fun getEndpointPresentation(group: G, endpoint: E): ItemPresentation
  fun getDocumentationElement(group: G, endpoint: E): PsiElement? = null
  fun getModificationTracker(project: Project): ModificationTracker
}

interface EndpointsUrlTargetProvider<G : Any, E : Any> : EndpointsProvider<G, E> {
  fun getUrlTargetInfo(group: G, endpoint: E): Iterable<UrlTargetInfo>
  fun shouldShowOpenApiPanel(): Boolean = true
}
