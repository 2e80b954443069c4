// Stand-in for the IDE's Project (a project is a folder) and DumbAwareAction.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ServiceContainer
import java.nio.file.Path

interface Project {
  val isDefault: Boolean
  /**
   * Non-null Path here; the IDE's basePath is a nullable String.
   */
  val basePath: Path
  fun <T> getService(serviceClass: Class<T>): T
}

class ProjectImpl(override val basePath: Path) : Project {
  private val services = ServiceContainer(this)
  override val isDefault: Boolean get() = false
  override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
}

abstract class DumbAwareAction : AnAction()
