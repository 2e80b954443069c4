// Stand-in for the IDE's ItemPresentation.
package com.intellij.navigation

import javax.swing.Icon

interface ItemPresentation {
  fun getPresentableText(): String?
  fun getIcon(unused: Boolean): Icon?
  fun getLocationString(): String? = null
}
