// Stand-in for the IDE's ExecUtil: runs a process and collects its output.
package com.intellij.execution.util

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import java.io.IOException
import java.util.concurrent.CompletableFuture

object ExecUtil {
  @JvmStatic fun execAndGetOutput(commandLine: GeneralCommandLine): ProcessOutput {
    val process = try {
      ProcessBuilder(commandLine.command).directory(commandLine.workDirectory).start()
    } catch (e: IOException) {
      throw ExecutionException(e.message, e)
    }
    val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    // Both streams are decoded as UTF-8, Kotlin's default, whereas the IDE decodes process output
    // with the command line's charset.
    val stdout = process.inputStream.bufferedReader().readText()
    return ProcessOutput(stdout, stderr.get(), process.waitFor())
  }
}
