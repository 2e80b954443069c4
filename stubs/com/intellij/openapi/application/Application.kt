// Stand-in for the IDE's application: services created once and disposed when it closes, the system path,
// and read actions (which simply run here).
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Creates each service class once, with a constructor taking the Project or none. */
class ServiceContainer(private val project: Project?) {
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> get(serviceClass: Class<T>): T = instances[serviceClass] as T ?: synchronized(this) {
    instances.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.first { it.parameterCount == (if (project != null) 1 else 0) || it.parameterCount == 0 }
      constructor.isAccessible = true
      if (constructor.parameterCount == 1) constructor.newInstance(project) else constructor.newInstance()
    } as T
  }

  fun dispose() {
    instances.values.filterIsInstance<Disposable>().forEach { it.dispose() }
    instances.clear()
  }
}

class Application {
  private val services = ServiceContainer(null)
  fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)
  fun dispose() = services.dispose()
}

object ApplicationManager {
  private val application = Application()
  @JvmStatic fun getApplication(): Application = application
}

object PathManager {
  @JvmStatic fun getSystemPath(): String =
    System.getProperty("stub.system.path") ?: Path.of(System.getProperty("java.io.tmpdir"), "grpc-stub-system").toString()
}

fun <T> runReadAction(action: () -> T): T = action()
