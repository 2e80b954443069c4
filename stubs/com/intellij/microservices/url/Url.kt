// Stand-in for the Microservices URL model: authorities, paths of segments and URL targets.
package com.intellij.microservices.url

import com.intellij.psi.PsiElement

sealed class Authority {
  class Exact(val text: String) : Authority() {
    override fun toString() = text
  }
}

class UrlPath(val segments: List<String>) {
  override fun toString() = segments.joinToString("/", prefix = "/")
}

interface UrlTargetInfo {
  val schemes: List<String>
  val authorities: List<Authority>
  val path: UrlPath
  fun resolveToPsiElement(): PsiElement?
  fun getMethods(): Set<String> = emptySet()
}
