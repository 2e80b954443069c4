/*
 * Exercises editor features for GRPC requests in .http files: URL references, completion of
 * service and method names, body schemas, navigation from body properties to proto fields,
 * templates, the bundled request collection, and the unsupported-scheme inspection with its fix.
 */
package com.intellij.grpc.restClient

import com.intellij.grpc.GreeterProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditingJobsTest : GreeterProject() {
  /**
   * Buy is unary, Upload streams its request and Watch streams its reply. Method completion offers
   * Buy and Watch but not Upload.
   */
  private val shopProto = """
    syntax = "proto3";
    package shop;
    service Shop {
      rpc Buy (Order) returns (Order);
      rpc Upload (stream Order) returns (Order);
      rpc Watch (Order) returns (stream Order);
    }
    message Order {
      string id = 1;
      map<string, Item> items = 2;
      oneof pay { string card = 3; Item voucher = 4; }
      message Item { string sku = 1; }
    }
  """.trimIndent()

  private fun args(vararg words: String) = words.toList()

  @Test
  fun `the service and method segments of the URL resolve to the proto`() {
    val ide = project("greeter.proto" to "", "r.http" to "GRPC localhost:$port/helloworld.Greeter/SayHello")
    // Columns 30 and 45 fall inside the service segment and the method segment of the URL.
    assertEquals("GrpcServiceUrlReference 'helloworld.Greeter' -> PbServiceDefinition Greeter (greeter.proto:5)", ide.execute("resolve", args("r.http", "1:30")))
    assertEquals("GrpcMethodUrlReference 'SayHello' -> PbServiceMethod SayHello (greeter.proto:6)", ide.execute("resolve", args("r.http", "1:45")))
  }

  @Test
  fun `service names come from the project and from reflection, method names of runnable rpcs`() {
    // "GRPC " is 5 characters and columns count from 1. With a 16-character URL, the caret
    // therefore goes to column 22, right after the URL.
    fun complete(url: String) = project("shop.proto" to shopProto, "r.http" to "GRPC $url")
      .execute("complete", args("r.http", "1:${url.length + 6}")).lines()
    // The project has no greeter.proto, so Greeter comes from reflection and Shop from shop.proto.
    // Inserting a service writes its qualified name and a slash.
    assertEquals(listOf("Greeter (helloworld)", "Shop (shop)", "After inserting Greeter: GRPC localhost:$port/helloworld.Greeter/"),
                 complete("localhost:$port/"))
    assertEquals(listOf("Buy", "Watch", "After inserting Buy: GRPC localhost:$port/shop.Shop/Buy"), complete("localhost:$port/shop.Shop/"))
  }

  @Test
  fun `the body's schema comes from the project's proto, else from reflection`() {
    val request = "GRPC localhost:$port/helloworld.Greeter/SayHello\n\n{}"
    val fromProto = project("greeter.proto" to "", "r.http" to request).execute("schema", args("r.http"))
    assertTrue(fromProto.contains("\"id\" : \"helloworld.HelloRequest/name\""))
    // The schema built through reflection must be the same text as the one built from the proto.
    assertEquals(fromProto, project("r.http" to request).execute("schema", args("r.http")))
  }

  @Test
  fun `a body property goes to its proto field, simple, map or oneof`() {
    val ide = project("shop.proto" to shopProto, "r.http" to "GRPC localhost:1/shop.Shop/Buy\n\n{\"id\": \"1\", \"items\": {}, \"card\": \"c\"}")
    assertEquals("PbSimpleField id (shop.proto:9)", ide.execute("goto", args("r.http", "3:3")))
    assertEquals("PbMapField items (shop.proto:10)", ide.execute("goto", args("r.http", "3:13")))
    assertEquals("PbSimpleField card (shop.proto:11)", ide.execute("goto", args("r.http", "3:28")))
  }

  @Test
  fun `a new request inserts the grpcr template`() {
    val ide = project("r.http" to "\n")
    assertTrue(ide.execute("templates", emptyList()).startsWith("gRPC Request (gRPC Request/grpcr):"))
    // The template uses port 50051 and placeholder package, service and method names, followed by
    // an empty JSON body.
    assertEquals("GRPC localhost:50051/package.Service/Method\n\n{\n  \n}\n\n", ide.execute("new-request", args("r.http", "1:1")))
  }

  @Test
  fun `the bundled collection's requests run`() {
    val collection = project().execute("collections", emptyList())
    assertTrue(collection.startsWith("gRPC requests: "))
    // The collection's first line is its title. The rest is .http text, with the default port
    // replaced by the server's port.
    val ide = project("c.http" to collection.substringAfter("\n").replace("50051", port.toString()))
    assertTrue(ide.execute("run", args("c.http", "2")).contains("\"message\": \"Hi, Ann!\""))
  }

  @Test
  fun `an unsupported scheme is reported and replaced`() {
    val ide = project("r.http" to "GRPC http2://localhost:1/pkg.S/M\n")
    assertEquals("1. Scheme 'http2' is not supported by gRPC requests: 'http2://'\n   fix 1: Replace the scheme with 'grpc'\n" +
                 "   fix 2: Replace the scheme with 'grpcs'\n   fix 3: Remove the scheme", ide.execute("inspect", args("r.http")))
    // The arguments pick problem 1 and fix 1, which replaces http2 with grpc.
    assertEquals("GRPC grpc://localhost:1/pkg.S/M\n", ide.execute("fix", args("r.http", "1", "1")))
  }
}
