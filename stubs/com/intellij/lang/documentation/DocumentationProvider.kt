// Stand-in for the IDE's DocumentationProvider extension interface.
package com.intellij.lang.documentation

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/**
 * This declares only two of the IDE interface's methods, and both return null by default, as they
 * do there.
 */
interface DocumentationProvider {
  fun getDocumentationElementForLink(psiManager: PsiManager?, link: String?, context: PsiElement?): PsiElement? = null
  fun generateDoc(element: PsiElement?, originalElement: PsiElement?): String? = null
}
