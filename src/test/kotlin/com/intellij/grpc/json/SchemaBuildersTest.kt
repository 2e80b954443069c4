/*
 * Compares the two JSON-schema builders for a gRPC request body. One reads the proto file behind
 * an .http request; the other reads a binary file descriptor, as reflection would supply it. One
 * proto holding every field kind is checked first for the mappings both builders share, then for
 * how they differ on message fields, self-reference and oneofs.
 */
package com.intellij.grpc.json

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.grpc.GreeterProject
import com.intellij.grpc.requests.createBinaryProtoDescriptor
import com.intellij.stub.StandInIde
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SchemaBuildersTest : GreeterProject() {
  /**
   * Covers scalar, repeated, top-level and nested enums, maps with message and scalar values, a
   * oneof, a message field and a field of the enclosing type.
   */
  private val proto = """
    syntax = "proto3";
    package shop;
    service Shop { rpc Buy (Order) returns (Order); }
    enum Color { RED = 0; GREEN = 1; }
    message Order {
      string id = 1;
      repeated int32 counts = 2;
      map<string, Item> items = 3;
      map<string, int64> totals = 4;
      oneof pay { string card = 5; Item voucher = 6; }
      Item main = 7;
      Color color = 8;
      Order parent = 9;
      message Item { string sku = 1; }
      enum Status { NEW = 0; PAID = 1; }
      Status status = 10;
    }
  """.trimIndent()

  /**
   * The request selects shop.Shop/Buy, so its input Order is the schema root, as the
   * "shop.Order/id" ids show.
   */
  private val ide = project("shop.proto" to proto, "r.http" to "GRPC localhost:1/shop.Shop/Buy\n\n{}")

  /**
   * at takes a JSON Pointer. toString prints compact JSON, so a string value keeps its quotes,
   * which is why callers trim '"'.
   */
  private fun JsonNode.text(path: String): String = at(path).toString()

  /** What both builders map alike: primitives, repeated, enums, maps and nested messages. */
  private fun assertCommonMappings(schema: JsonNode) {
    assertEquals("""{"type":"string","id":"shop.Order/id"}""", schema.text("/properties/id"))
    assertEquals("""{"type":"integer","id":"shop.Order/counts"}""", schema.text("/properties/counts/items"))
    // Enums accept both names and numbers, names first: ["RED","GREEN",0,1].
    assertEquals("""["RED","GREEN",0,1]""", schema.text("/properties/color/enum"))
    assertEquals("""["NEW","PAID",0,1]""", schema.text("/properties/status/enum"))
    // A map field becomes a $ref to a definition named after the field. That definition's
    // additionalProperties carries the value type.
    assertEquals("#/definitions/items", schema.text("/properties/items/\$ref").trim('"'))
    assertEquals("#/definitions/shop.Order.Item", schema.text("/definitions/items/additionalProperties/\$ref").trim('"'))
    assertEquals("\"string\"", schema.text("/definitions/totals/additionalProperties/type"))
    assertEquals("""{"type":"string","id":"shop.Order.Item/sku"}""", schema.text("/definitions/shop.Order.Item/properties/sku"))
  }

  @Test
  fun `the proto-file builder maps every kind of field`() {
    val schema = ObjectMapper().readTree(ide.execute("schema", listOf("r.http")))
    assertCommonMappings(schema)
    // The proto builder offers a message field as oneOf: the message's $ref or a plain object. A
    // field of Order's own type points at the root "#/".
    assertEquals("#/definitions/shop.Order.Item", schema.text("/properties/main/oneOf/0/\$ref").trim('"'))
    assertEquals("\"object\"", schema.text("/properties/main/oneOf/1/type"))
    assertEquals("\"#/\"", schema.text("/properties/parent/oneOf/0/\$ref"))
    // The oneof pay becomes a rule that card and voucher are not both required, so setting both
    // fails validation.
    assertEquals("""[{"not":{"required":["card","voucher"]}}]""", schema.text("/allOf"))
  }

  private fun reflectedSchema(ide: StandInIde, messageFqn: String): JsonNode {
    val file = createBinaryProtoDescriptor(ide.psiFile("shop.proto").virtualFile, ide.project)!!
    // The test fails at once, through !!, if no descriptor can be built or no schema comes back.
    // toProto hands the descriptor over in its proto form.
    return ObjectMapper().readTree(GrpcMessageToJsonSchemaConverter.computeReflectedSchemaData(messageFqn, listOf(file.toProto()))!!.contentsToString())
  }

  @Test
  fun `the reflected builder maps every kind of field`() {
    val schema = reflectedSchema(ide, "shop.Order")
    assertCommonMappings(schema)
    // The reflected builder gives a message field a bare $ref, without the oneOf alternatives.
    assertEquals("#/definitions/shop.Order.Item", schema.text("/properties/main/\$ref").trim('"'))
    assertEquals("\"#/\"", schema.text("/properties/parent/\$ref"))
    // Members of the oneof still appear as ordinary properties.
    assertEquals("\"shop.Order/card\"", schema.text("/properties/card/id"))
    // With the package line removed, names lose their prefix: "Order" and "Order.Item".
    val noPackage = reflectedSchema(project("shop.proto" to proto.replace("package shop;", "")), "Order")
    assertEquals("""{"type":"string","id":"Order.Item/sku"}""", noPackage.text("/definitions/Order.Item/properties/sku"))
  }
}
