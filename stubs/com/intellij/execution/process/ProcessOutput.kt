// Stand-in for the IDE's ProcessOutput.
package com.intellij.execution.process

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)
