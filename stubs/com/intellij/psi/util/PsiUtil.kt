// Stand-in for the IDE's com.intellij.psi.util: tree walking, cached values (computed without caching here),
// qualified names and partially known strings.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

object PsiTreeUtil {
  @JvmStatic @JvmOverloads
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var current = if (strict) element?.parent else element
    while (current != null && !aClass.isInstance(current)) current = current.parent
    return aClass.cast(current)
  }

  @JvmStatic
  fun <T : PsiElement> getChildrenOfType(element: PsiElement?, aClass: Class<T>): Array<T>? {
    val found = element?.children?.filter { aClass.isInstance(it) } ?: return null
    if (found.isEmpty()) return null
    @Suppress("UNCHECKED_CAST")
    return (java.lang.reflect.Array.newInstance(aClass, found.size) as Array<T>).also { found.forEachIndexed { i, e -> it[i] = aClass.cast(e) } }
  }

  @JvmStatic
  fun <T : PsiElement> getChildrenOfAnyType(element: PsiElement?, vararg classes: Class<out T>): List<T> {
    @Suppress("UNCHECKED_CAST")
    return element?.children?.filter { child -> classes.any { it.isInstance(child) } }.orEmpty() as List<T>
  }

  @JvmStatic
  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
    if (element == null) return emptyList()
    return element.children.flatMap { child -> listOfNotNull(child.takeIf { aClass.isInstance(it) }?.let(aClass::cast)) + findChildrenOfType(child, aClass) }
  }
}

val PsiElement.startOffset: Int get() = textRange.startOffset

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T, vararg val dependencies: Any) {
    companion object {
      @JvmStatic fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value, *dependencies)
    }
  }
}

class CachedValuesManager {
  fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T & Any = Companion.getCachedValue(element, provider)

  companion object {
    private val instance = CachedValuesManager()
    // Every project gets the same manager here, while the IDE keeps one per project.
    @JvmStatic fun getManager(project: Project): CachedValuesManager = instance
    @Suppress("UNCHECKED_CAST")
    fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T & Any = provider.compute()?.value as (T & Any)
  }
}

/** A dotted name such as pkg.Service.Method. */
class QualifiedName(val components: List<String>) {
  fun join(separator: String): String = components.joinToString(separator)
  override fun toString() = join(".")
}

class PartiallyKnownString(val text: String) {
  override fun toString() = text
}
