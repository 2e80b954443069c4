// Stand-in for the IDE's service annotation and lookups.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

fun serviceNotFoundError(project: Project, serviceClass: Class<*>): Throwable =
  IllegalStateException("Cannot find service ${serviceClass.name} in project ${project.basePath}")
