/*
 * Checks documentation, link resolution, endpoint listing and line markers for proto files. The
 * project holds the server's greeter.proto and a shop.proto that imports it. Every ide(...) call
 * sends a command word and its arguments to one shared StandInIde.
 */
package com.intellij.grpc.documentation

import com.intellij.grpc.GreeterProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProtoJobsTest : GreeterProject() {
  /**
   * Buy is unary and Upload streams its request, for the marker case. Order's parent field refers
   * to Order itself, for the field-link case.
   */
  private val shopProto = """
    syntax = "proto3";
    package shop;
    import "greeter.proto";
    service Shop {
      rpc Buy (Order) returns (helloworld.HelloReply);
      rpc Upload (stream Order) returns (Order);
    }
    message Order {
      string id = 1;
      Order parent = 2;
    }
  """.trimIndent()

  /**
   * Giving greeter.proto empty text makes GreeterProject.project write the server's own proto in
   * its place.
   */
  private val ide = project("greeter.proto" to "", "shop.proto" to shopProto)

  private fun ide(vararg words: String) = ide.execute(words[0], words.drop(1))

  @Test
  fun `services, rpcs and messages are documented with links that resolve`() {
    // The position argument is line:column. Service docs show the name in bold and each rpc as a
    // psi_element link carrying its fully qualified name.
    assertEquals("<html><body><code>service </code><b><code>Greeter </code></b><code>(</code><br/>&nbsp;&nbsp;&nbsp;&nbsp;<code>rpc </code>" +
                 "<a href=\"psi_element://helloworld.Greeter.SayHello\">SayHello</a><br/>&nbsp;&nbsp;&nbsp;&nbsp;<code>rpc </code>" +
                 "<a href=\"psi_element://helloworld.Greeter.SayHelloStream\">SayHelloStream</a><br/><code>)</code></body></html>",
                 ide("doc", "greeter.proto", "5:10"))
    assertEquals("<html><body><a href=\"psi_element://helloworld.Greeter\">helloworld.Greeter</a><br/><code>rpc </code><b><code>SayHello </code></b>" +
                 "<code>(</code><a href=\"psi_element://helloworld.HelloRequest\">HelloRequest</a><code>)</code><code> returns </code><code>(</code>" +
                 "<a href=\"psi_element://helloworld.HelloReply\">HelloReply</a><code>)</code></body></html>", ide("doc", "greeter.proto", "6:9"))
    // doc-link resolves a link URL. The first output line names the PSI class, the element and its
    // file:line.
    assertEquals("PbMessageDefinition HelloRequest (greeter.proto:10)", ide("doc-link", "greeter.proto", "psi_element://helloworld.HelloRequest").lines()[0])
  }

  @Test
  fun `a message field of a message type is a link, of a scalar type plain text`() {
    assertEquals("<html><body><code>message </code><b><code>Order </code></b><code>(</code><br/>&nbsp;&nbsp;&nbsp;&nbsp;<code>string id</code>" +
                 "<br/>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"psi_element://shop.Order\">Order</a><code> parent</code><br/><code>)</code></body></html>",
                 ide("doc", "shop.proto", "8:10"))
  }

  @Test
  fun `a link into another package stays at the file`() {
    // From shop.proto, a link to a message in the helloworld package resolves to the shop.proto
    // file, not to the message.
    assertEquals("PbFile shop.proto", ide("doc-link", "shop.proto", "psi_element://helloworld.HelloRequest").lines()[0])
  }

  @Test
  fun `endpoints list every rpc of every proto file`() {
    // Endpoints use localhost:8080 whatever the server's port is, and streaming rpcs such as
    // SayHelloStream and Upload are listed too.
    assertEquals("""
      Protobuf specification (HAS_ENDPOINTS)
        Greeter.SayHello [greeter.proto] GRPC localhost:8080/helloworld.Greeter/SayHello
        Greeter.SayHelloStream [greeter.proto] GRPC localhost:8080/helloworld.Greeter/SayHelloStream
        Shop.Buy [shop.proto] GRPC localhost:8080/shop.Shop/Buy
        Shop.Upload [shop.proto] GRPC localhost:8080/shop.Shop/Upload
    """.trimIndent(), ide("endpoints"))
  }

  @Test
  fun `a marker opens each rpc whose request is not a stream`() {
    // Only Buy gets a marker; Upload's request is a stream, which matches canExecuteRPC.
    assertEquals("PbLeaf Buy (shop.proto:5): GRPC localhost:8080/shop.Shop/Buy", ide("markers", "shop.proto"))
  }
}
