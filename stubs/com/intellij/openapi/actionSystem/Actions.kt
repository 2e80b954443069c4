// Stand-in for the IDE's actions: an event carrying the project and the editor.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Only BGT exists here, while the IDE's enum also has EDT and OLD_EDT.
 */
enum class ActionUpdateThread { BGT }

class DataKey<T>(val name: String)

object CommonDataKeys {
  @JvmField val EDITOR = DataKey<Editor>("editor")
}

class Presentation {
  var isEnabledAndVisible: Boolean = true
}

class AnActionEvent(val project: Project?, private val data: Map<DataKey<*>, Any>) {
  val presentation = Presentation()
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
