// Stand-in for the IDE's related-item line markers.
package com.intellij.codeInsight.daemon

import com.intellij.psi.PsiElement
import javax.swing.Icon

/** A gutter marker on [element]; [tooltip] tells what clicking it does. */
open class RelatedItemLineMarkerInfo<T : PsiElement>(val element: T, val icon: Icon, val tooltip: String)

abstract class RelatedItemLineMarkerProvider {
  abstract fun getIcon(): Icon
  abstract fun getId(): String
  abstract fun getName(): String
  abstract fun collectNavigationMarkers(element: PsiElement, result: MutableCollection<in RelatedItemLineMarkerInfo<*>>)
}
