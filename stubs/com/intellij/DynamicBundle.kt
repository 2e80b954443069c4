// Stand-in for the IDE's DynamicBundle: messages from a properties resource bundle.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

abstract class DynamicBundle(private val pathToBundle: String) {
  protected fun getMessage(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(pathToBundle).getString(key), *params)
}
