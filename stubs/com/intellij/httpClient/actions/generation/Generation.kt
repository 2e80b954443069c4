// Stand-in for the HTTP Client's request generation: a URL path with its methods, a context of schemes and
// authorities, and the request texts they make.
package com.intellij.httpClient.actions.generation

import com.intellij.httpClient.executor.util.GenerationResult
import com.intellij.openapi.project.Project

class HttpRequestUrlPathInfo(val path: String, val methods: Set<String>) {
  companion object {
    @JvmStatic fun create(project: Project, path: String, methods: Set<String>) = GenerationResult(HttpRequestUrlPathInfo(path, methods))
  }
}

class RequestUrlContextInfo(val schemes: List<String>, val authorities: List<String>) {
  companion object {
    @JvmStatic fun createNonHttp(project: Project, supportedSchemes: List<String>, authorities: List<String>) =
      GenerationResult(RequestUrlContextInfo(supportedSchemes, authorities))
  }
}

class HttpRequestUrlsGenerationRequest(val paths: List<HttpRequestUrlPathInfo>, val context: RequestUrlContextInfo) {
  /** `METHOD scheme+authority/path` for each path and method, with the context's first scheme and authority. */
  fun requestTexts(): List<String> = paths.flatMap { path ->
    path.methods.map { "$it ${context.schemes.firstOrNull().orEmpty()}${context.authorities.firstOrNull().orEmpty()}/${path.path.removePrefix("/")}" }
  }
}
