/*
 * Runs an external command synchronously and returns its stdout. It returns null when the command
 * can't start or exits non-zero, and logs the command and its outcome at warn level.
 */
package com.intellij.grpc.requests

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager

fun executeCommandAndGetOutputAsString(cli: GeneralCommandLine) : String? {
  // A cancelled progress throws here, before any process is started.
  ProgressManager.checkCanceled()
  val logger = Logger.getInstance("GrpcCommandLineUtils")
  val output: ProcessOutput
  try {
    logger.warn("protoc command: ${cli.preparedCommandLine}")
    output = ExecUtil.execAndGetOutput(cli)
  } catch (ex : ExecutionException) {
    logger.warn("Unable to execute command. Command is: \"${cli.commandLineString}\"")
    logger.warn(ex.message)
    return null
  }
  // A non-zero exit gives null even when stdout holds text; only stderr is logged.
  if (output.exitCode != 0) {
    logger.warn("Unable to execute command. Command is: \"${cli.commandLineString}\"")
    logger.warn("Nested exception is: ${output.stderr}")
    return null
  }
  logger.warn("Stdout of protoc invocation: '${output.stdout}'")
  // Empty stdout comes back as an empty string, not as null.
  return output.stdout
}
