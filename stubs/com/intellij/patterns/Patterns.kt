// Stand-in for the IDE's element patterns: a class check plus conditions.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

abstract class PatternCondition<T>(val debugName: String) {
  abstract fun accepts(t: T, context: ProcessingContext?): Boolean
}

class PsiElementPattern<T : PsiElement>(private val aClass: Class<T>, private val conditions: List<PatternCondition<in T>> = emptyList()) {
  fun with(condition: PatternCondition<in T>) = PsiElementPattern(aClass, conditions + condition)
  fun accepts(element: Any?, context: ProcessingContext?): Boolean =
    aClass.isInstance(element) && conditions.all { it.accepts(aClass.cast(element), context) }
}

object PlatformPatterns {
  /**
   * Returns the pattern class itself here; the IDE's psiElement returns a
   * PsiElementPattern.Capture.
   */
  @JvmStatic fun <T : PsiElement> psiElement(aClass: Class<T>) = PsiElementPattern(aClass)
}
