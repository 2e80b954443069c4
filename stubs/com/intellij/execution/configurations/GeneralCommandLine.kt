// Stand-in for the IDE's GeneralCommandLine: a program, its arguments and a work directory.
package com.intellij.execution.configurations

import java.io.File

class GeneralCommandLine(vararg command: String) {
  val command: List<String> = command.toList()
  var workDirectory: File? = null
    private set

  fun withWorkDirectory(path: String?): GeneralCommandLine = apply { workDirectory = path?.let { File(it) } }
  val preparedCommandLine: String get() = commandLineString
  val commandLineString: String get() = command.joinToString(" ")
}
