// Stand-in for the IDE's lookup elements: the strings offered by completion and their insert handlers.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class LookupElement {
  abstract val lookupString: String
  var priority: Double = 0.0
  open fun handleInsert(context: InsertionContext) {}
}

class LookupElementBuilder private constructor(override val lookupString: String) : LookupElement() {
  var typeText: String? = null
    private set
  var psiElement: PsiElement? = null
    private set
  var allLookupStrings: Collection<String> = listOf(lookupString)
    private set
  private var insertHandler: InsertHandler<LookupElement>? = null

  /**
   * Drops the icon and returns the same builder in this stub, unlike the IDE's
   * LookupElementBuilder, which returns a new builder carrying the icon.
   */
  fun withIcon(icon: Icon?) = this
  fun withTypeText(text: String?) = apply { typeText = text }
  fun withPsiElement(element: PsiElement?) = apply { psiElement = element }
  fun withInsertHandler(handler: InsertHandler<LookupElement>?) = apply { insertHandler = handler }
  fun withLookupStrings(strings: Collection<String>) = apply { allLookupStrings = strings }
  override fun handleInsert(context: InsertionContext) { insertHandler?.handleInsert(context, this) }

  companion object {
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString)
  }
}
