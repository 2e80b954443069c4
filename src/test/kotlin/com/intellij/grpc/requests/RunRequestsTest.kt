/*
 * Runs real calls against the Greeter server that GreeterProject starts. It covers unary and
 * streaming calls resolved from a project proto, from a proto importing a well-known type, and
 * through server reflection. It also checks failure messages, export, channel sharing in the pool
 * and the reflection reply collector.
 */
package com.intellij.grpc.requests

import com.intellij.grpc.GreeterProject
import com.intellij.grpc.requests.execution.FirstResponseCollector
import com.intellij.grpc.requests.execution.GrpcSharedChannelPool
import com.intellij.grpc.restClient.execution.GrpcRequestIdentity
import com.intellij.openapi.application.ApplicationManager
import io.grpc.reflection.v1alpha.ServerReflectionResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class RunRequestsTest : GreeterProject() {
  /**
   * The first request sends header x-greeting, and the server's reply "Hi, Ann!" shows it arrived
   * as metadata. The second request streams "times" replies.
   */
  private fun requests() = """
    GRPC localhost:$port/helloworld.Greeter/SayHello
    x-greeting: Hi

    {"name": "Ann"}

    ###
    GRPC localhost:$port/helloworld.Greeter/SayHelloStream

    {"name": "Bob", "times": 2}
  """.trimIndent()

  @Test
  fun `a unary and a streaming call run from the project's proto, with a header as metadata`() {
    val ide = project("greeter.proto" to "", "hello.http" to requests())
    assertEquals("OK\n{\n  \"message\": \"Hi, Ann!\"\n}", ide.execute("run", listOf("hello.http")))
    // The argument "2" picks the second request. Output lines are filtered to the stream's
    // messages and its end, keeping the text after ": ".
    assertEquals(listOf("\"Hello, Bob! (1)\"", "\"Hello, Bob! (2)\"", "(stream ended)"),
                 ide.execute("run", listOf("hello.http", "2")).lines().filter { "Bob" in it || "ended" in it }.map { it.substringAfter(": ") })
  }

  @Test
  fun `a proto importing a well-known type runs with the import from protobuf-java's jar`() {
    // Adds an import of google/protobuf/timestamp.proto and a Timestamp field. The project holds
    // no such file, so it must come from protobuf-java's jar.
    val ide = project("greeter.proto" to greeterProto().replace("package helloworld;", "package helloworld;\nimport \"google/protobuf/timestamp.proto\";")
      .replace("int32 times = 2;", "int32 times = 2; google.protobuf.Timestamp at = 3;"),
      "at.http" to "GRPC localhost:$port/helloworld.Greeter/SayHello\n\n{\"name\": \"Ann\", \"at\": \"2026-01-02T03:04:05Z\"}")
    // No header is sent, so the reply uses the plain "Hello" greeting.
    assertEquals("OK\n{\n  \"message\": \"Hello, Ann!\"\n}", ide.execute("run", listOf("at.http")))
  }

  @Test
  fun `a method in no project proto runs through server reflection`() {
    // No proto file is in the project, so the method is found through reflection and the reply
    // matches the proto-based run.
    val ide = project("hello.http" to requests())
    assertEquals("OK\n{\n  \"message\": \"Hi, Ann!\"\n}", ide.execute("run", listOf("hello.http")))
  }

  @Test
  fun `a hand-written reflection request lists the services`() {
    // Calls the reflection service directly, with a listServices body.
    val ide = project("r.http" to "GRPC localhost:$port/grpc.reflection.v1alpha.ServerReflection/ServerReflectionInfo\n\n{\"listServices\": \"*\"}")
    assertTrue(ide.execute("run", listOf("r.http")).contains("\"name\": \"helloworld.Greeter\""))
  }

  @Test
  fun `failures leave with the bundle's message`() {
    val ide = project("greeter.proto" to "", "bad.http" to """
      GRPC localhost:1/helloworld.Greeter/SayHello

      {"name": "Ann"}

      ###
      GRPC localhost:$port/helloworld.Greeter/SayHello

      {"name": "Ann", "nope": 1}

      ###
      GRPC localhost:1/other.Shop/Buy
    """.trimIndent())
    // Nothing listens on port 1, so the connection is refused.
    assertEquals("Error: Connection refused: localhost:1", ide.execute("run", listOf("bad.http")))
    // The unknown field "nope" makes building the request message fail.
    assertEquals("Error: Unable to build a message from the provided request body", ide.execute("run", listOf("bad.http", "2")))
    // a method in no project proto: the reflection call's failure comes back at once, not as a timeout
    assertEquals("Error: Server reflection failed with an unknown error", ide.execute("run", listOf("bad.http", "3")))
  }

  @Test
  fun `export writes the method and the URL`() {
    val ide = project("hello.http" to requests())
    // Export writes only the method and URL line, not the body.
    assertEquals("GRPC localhost:$port/helloworld.Greeter/SayHelloStream", ide.execute("export", listOf("hello.http", "2")))
  }

  @Test
  fun `channels are shared per identity and shut down when the application closes`() {
    val pool = ApplicationManager.getApplication().getService(GrpcSharedChannelPool::class.java)
    // Identities that differ only in their first argument get different channels; equal identities
    // share one channel.
    val channel = pool.getOrCreateChannel(GrpcRequestIdentity(false, "localhost", port))
    assertSame(channel, pool.getOrCreateChannel(GrpcRequestIdentity(false, "localhost", port)))
    assertNotSame(channel, pool.getOrCreateChannel(GrpcRequestIdentity(true, "localhost", port)))
    // Closing the StandInIde must shut the pooled channel down.
    project().close()
    assertTrue(channel.isShutdown)
  }

  @Test
  fun `a reflection reply that came before the wait is returned`() {
    val reply = ServerReflectionResponse.newBuilder().setValidHost("h").build()
    // onNext runs before the wait, so the stored reply comes back without waiting for the timeout.
    val collector = FirstResponseCollector().apply { onNext(reply) }
    assertSame(reply, collector.waitForResponseOrNull(1, TimeUnit.SECONDS))
  }
}
