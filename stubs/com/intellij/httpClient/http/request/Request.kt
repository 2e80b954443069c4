// Stand-in for the HTTP Client's request language, variable substitution (there are no variables here, so text
// stays as it is) and PSI conversion.
package com.intellij.httpClient.http.request

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object HttpRequestLanguage : Language("HTTP Request")

class HttpRequestVariableSubstitutor {
  fun substitute(text: String): String = text

  companion object {
    private val instance = HttpRequestVariableSubstitutor()
    @JvmStatic fun empty(): HttpRequestVariableSubstitutor = instance
    @JvmStatic fun getDefault(project: Project, file: PsiFile?): HttpRequestVariableSubstitutor = instance
  }
}

object HttpRequestPsiConverter {
  @JvmStatic fun fillVariables(text: String, substitutor: HttpRequestVariableSubstitutor, project: Project, context: Any?): String =
    substitutor.substitute(text)
}
