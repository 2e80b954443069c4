// Stand-in for the IDE's code completion: contributors registering providers by pattern, parameters at a
// position, a result set, and insertion contexts over the editor's document.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC }

class CompletionParameters(val position: PsiElement, val offset: Int)

class CompletionResultSet {
  val elements = mutableListOf<LookupElement>()
  fun consume(element: LookupElement) { elements += element }
}

abstract class CompletionProvider<V : CompletionParameters> {
  abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

abstract class CompletionContributor {
  private val providers = mutableListOf<Pair<PsiElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  fun extend(type: CompletionType?, place: PsiElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    providers += place to provider
  }

  /** Runs each provider whose pattern accepts the element at the caret or one of its parents. */
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for ((place, provider) in providers) {
      val context = ProcessingContext()
      if (generateSequence(parameters.position) { it.parent }.any { place.accepts(it, context) }) {
        provider.addCompletions(parameters, context, result)
      }
    }
  }
}

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

class InsertionContext(val editor: Editor, val startOffset: Int, val selectionEndOffset: Int)

object CompletionUtil {
  @JvmStatic fun <T : PsiElement> getOriginalOrSelf(element: T): T = element
}

object PrioritizedLookupElement {
  @JvmStatic fun withPriority(element: LookupElement, priority: Double): LookupElement = element.also { it.priority = priority }
}
