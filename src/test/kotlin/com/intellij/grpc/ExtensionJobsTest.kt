/*
 * Runs the generated-code name converters and the bundled dictionary through StandInIde commands
 * and checks their text output.
 */
package com.intellij.grpc

import com.intellij.stub.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ExtensionJobsTest {
  @TempDir
  lateinit var folder: Path

  /**
   * The first word is the command name and the rest are its arguments. Each call builds a fresh
   * StandInIde over the temp folder.
   */
  private fun ide(vararg command: String) = StandInIde(folder).execute(command[0], command.drop(1))

  @Test
  fun `generated-code converters map service names for Java and Go only`() {
    assertTrue(ide("generated", "JAVA", "pkg.Greeter").contains("proto to code pkg.GreeterGrpc.GreeterImplBase;"))
    assertTrue(ide("generated", "JAVA", "pkg.GreeterGrpc.GreeterImplBase").endsWith("code to proto Greeter"))
    assertEquals("GrpcGoGeneratedCodeConverterProvider: proto to code GreeterServer; code to proto Greeter", ide("generated", "go", "Greeter"))
    // As asserted, lowercase "java" matches no converter while "JAVA" does, yet "go" is accepted
    // in lowercase.
    assertEquals("No converter accepts java", ide("generated", "java", "Greeter"))
  }

  @Test
  fun `the bundled dictionary holds the gRPC words`() {
    assertTrue(ide("dictionary").lines().containsAll(listOf("grpc", "grpcs", "protobuf", "protoc", "rpc")))
  }
}
