/*
 * Turns a protobuf message definition from the PSI into a JSON Schema string. messageToSchema
 * creates one builder per message and feeds it the message's plain fields, then its map fields,
 * then its oneof groups; each field becomes an entry in that builder's properties. Builders
 * created for nested messages share the first builder as topLevelBuilder. Every message or map
 * definition they find is stored in that builder's definitions map, so the whole tree ends up in
 * one schema. build serializes the current schema with Jackson.
 */
package com.intellij.grpc.json

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.grpc.json.mappings.GrpcArrayOf
import com.intellij.grpc.json.mappings.GrpcEnum
import com.intellij.grpc.json.mappings.GrpcJsonObject
import com.intellij.grpc.json.mappings.GrpcJsonSchema
import com.intellij.grpc.json.mappings.GrpcMapField
import com.intellij.grpc.json.mappings.GrpcMessage
import com.intellij.grpc.json.mappings.GrpcMessageBeingEvaluated
import com.intellij.grpc.json.mappings.GrpcOneOf
import com.intellij.grpc.json.mappings.GrpcOneOfCondition
import com.intellij.grpc.json.mappings.GrpcPrimitive
import com.intellij.grpc.json.mappings.GrpcReference
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.protobuf.lang.psi.PbEnumDefinition
import com.intellij.protobuf.lang.psi.PbMapField
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.protobuf.lang.psi.PbOneofDefinition
import com.intellij.protobuf.lang.psi.PbSimpleField
import com.intellij.protobuf.lang.psi.PbSymbol
import com.intellij.protobuf.lang.psi.PbTypeName
import java.io.Serializable

/**
 * givenTopLevelBuilder is null only for the root builder; nested builders receive the root so they
 * all write into one definitions map.
 */
class GrpcJsonSchemaBuilder private constructor(
  private val rootMessageFqn: String,
  givenTopLevelBuilder: GrpcJsonSchemaBuilder?
) {

  private val topLevelBuilder: GrpcJsonSchemaBuilder = givenTopLevelBuilder ?: this

  private val objectMapper: ObjectMapper = ObjectMapper(JsonFactory())
  /**
   * The root schema has no type, while nested message schemas are typed "object"; this works only
   * because topLevelBuilder is declared, and so assigned, before this property.
   */
  private val schema = GrpcJsonSchema(schemaTypeDependingOnLevel())

  private fun schemaTypeDependingOnLevel(): String? {
    return if (topLevelBuilder === this) {
      null // no type for a root schema is ok
    } else "object"
  }

  private fun assembleSchema(): GrpcMessage {
    return schema
  }

  fun build(): String {
    return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this.schema) ?: ""
  }


  fun addField(field: PbSimpleField): GrpcJsonSchemaBuilder {

    val typeFqn = fqn(field.typeName)
    val repeated = isRepeated(field)
    // Fields without a name are skipped and leave the schema unchanged.
    val fieldName = field.name ?: return this
    val fieldMeta = ProtoFieldMeta(field, fieldName, typeFqn, repeated)

    // Matching is by exact string against the keys of primitiveTypeMappings.
    if (isPrimitive(typeFqn)) {
      mapPrimitiveField(fieldMeta)
    } else {
      // The field is either message, enum or something unsupported
      mapMessageOrEnum(fieldMeta)
    }

    return this
  }

  private fun addOneOfField(field: PbOneofDefinition): GrpcJsonSchemaBuilder {
    // Each variant is added as an ordinary property first, then the group's field names become one
    // allOf condition; a group without a body contributes nothing.
    field.body?.simpleFieldList?.also {
      it.forEach(this::addField)
      mapOneOfField(it)
    }
    return this
  }

  private fun mapOneOfField(oneOfFields: List<PbSimpleField>) {
    val variants = oneOfFields.mapNotNull { it.name }.toMutableList()
    // Existing conditions are copied so each oneof group appends its own entry; a message with two
    // oneof groups ends with two conditions in allOf.
    val conditions: Array<GrpcOneOfCondition> = this.schema.allOf?.toTypedArray() ?: arrayOf()
    this.schema.allOf = mutableListOf(*conditions, GrpcOneOfCondition(variants))
  }

  private fun addMapField(field: PbMapField): GrpcJsonSchemaBuilder {
    field.valueType?.also { valueType ->
      val valueFqn = fqn(valueType)

      field.name?.also { fieldName ->
        processMapField(valueFqn, fieldName, field)
      }
    }
    return this
  }

  private fun processMapField(valueFqn: String, fieldName: String, field: PbMapField) {
    // For a field labels in message pkg.Foo the id is pkg.Foo/labels.
    val id = rootMessageFqn + "/" + fieldName
    // The property only references a definition stored under the bare field name in the root
    // builder, and that definition describes the map's value type.
    this.schema.properties[fieldName] = GrpcReference(fieldName, id = id)

    if (isPrimitive(valueFqn)) {
      val substitutedType = primitiveTypeMappings[valueFqn]
      topLevelBuilder.schema.definitions[fieldName] = GrpcMapField(GrpcJsonObject(type = substitutedType), id)
    } else {
      topLevelBuilder.schema.definitions[fieldName] = GrpcMapField(GrpcReference(valueFqn), id)
    }

    // Only message-typed values get a definition of their own built; other value types are
    // referenced by name only.
    GrpcResolveUtils.resolveMessageOrEnum(field.valueType)?.also {
      (it as? PbMessageDefinition)?.also {

        handleCyclicImports(valueFqn) {
          messageToSchema(it, topLevelBuilder)?.also { valueBuilder ->
            valueBuilder.assembleSchema().also { message ->
              topLevelBuilder.schema.definitions[valueFqn] = message
            }
          }
        }
      }
    }
  }

  /**
   * Looks up the same key used by isPrimitive; repeated fields wrap the primitive in an array.
   */
  private fun mapPrimitiveField(fieldMeta: ProtoFieldMeta) {
    val substitutedType = primitiveTypeMappings[fieldMeta.typeFqn]
    val id = rootMessageFqn + "/" + fieldMeta.fieldName
    if (fieldMeta.repeated) {
      this.schema.properties[fieldMeta.fieldName] = GrpcArrayOf(GrpcPrimitive(substitutedType, id))
    } else {
      this.schema.properties[fieldMeta.fieldName] = GrpcPrimitive(substitutedType, id)
    }
  }

  private fun mapMessageOrEnum(fieldMeta: ProtoFieldMeta) {
    // Anything that resolves to neither a message nor an enum, including an unresolved type, is
    // logged and produces no property.
    val messageOrEnum = GrpcResolveUtils.resolveMessageOrEnum(fieldMeta.fieldPsi.typeName)

    if (messageOrEnum is PbMessageDefinition) {
      mapMessage(fieldMeta, messageOrEnum)
    } else if (messageOrEnum is PbEnumDefinition) {
      mapEnum(fieldMeta, messageOrEnum)
    } else {
      val warning = "Field type resolved to ${messageOrEnum?.javaClass} object, mapping skipped"
      thisLogger().warn(warning)
    }
  }

  private fun mapMessage(fieldMeta: ProtoFieldMeta, resolvedMessage: PbMessageDefinition) {

    // A field whose type is the root message itself is written as a reference to the document root
    // instead of a new definition.
    if (handleTopLevelSchemaReference(fieldMeta)) {
      return
    }

    val id = rootMessageFqn + "/" + fieldMeta.fieldName
    if (fieldMeta.repeated) {
      this.schema.properties[fieldMeta.fieldName] = GrpcArrayOf(GrpcReference(fieldMeta.typeFqn, id = id))
    } else {
      // A singular message field accepts either the referenced definition or a plain object.
      this.schema.properties[fieldMeta.fieldName] = GrpcOneOf(
        GrpcReference(fieldMeta.typeFqn, id = id), GrpcPrimitive("object", id)
      )
    }

    // The definition is built with the root as parent, so its own nested messages also land in the
    // shared definitions map.
    handleCyclicImports(fieldMeta.typeFqn) {
      messageToSchema(resolvedMessage, topLevelBuilder)?.also {
        it.assembleSchema().also { message ->
          topLevelBuilder.schema.definitions[fieldMeta.typeFqn] = message

        }
      }
    }
  }

  private fun handleTopLevelSchemaReference(fieldMeta: ProtoFieldMeta): Boolean {
    // A blank root name means the root message had no qualified name, and then no field is treated
    // as referring to the root.
    if (topLevelBuilder.rootMessageFqn.isNotBlank() && fieldMeta.typeFqn == topLevelBuilder.rootMessageFqn) {
      val id = rootMessageFqn + "/" + fieldMeta.fieldName
      if (fieldMeta.repeated) {
        this.schema.properties[fieldMeta.fieldName] = GrpcArrayOf(GrpcReference("", "#/", id))
      } else {
        this.schema.properties[fieldMeta.fieldName] = GrpcOneOf(
          GrpcReference("", "#/", id), GrpcPrimitive("object", id)
        )
      }
      return true
    }
    return false
  }

  private fun handleCyclicImports(definitionFqn: String, newMappingAction: () -> Unit) {
    // An existing entry, finished or still the placeholder, means the type is already mapped or is
    // being mapped further up the call stack. For example, if B has a field of type C and C has a
    // field of type B, mapping C's field finds B's placeholder and stops.
    if (topLevelBuilder.schema.definitions[definitionFqn] != null) {
      return
    }
    // Placeholder marks the definition as in progress, so recursive references stop here
    topLevelBuilder.schema.definitions[definitionFqn] = GrpcMessageBeingEvaluated
    newMappingAction()
  }

  private fun mapEnum(fieldMeta: ProtoFieldMeta, enumDefinition: PbEnumDefinition) {
    // Enum values are emitted as all names followed by every number that is present, so a JSON
    // value may use either form; for values A = 0 and B = 1 the list is A, B, 0, 1.
    val entries = enumDefinition.enumValueMap.entries()
    val enumValuesAndNumbers: Array<Serializable> = entries.map { it.key }
      .plus(entries.mapNotNull { it.value.numberValue?.number })
      .toTypedArray()

    val id = rootMessageFqn + "/" + fieldMeta.fieldName
    if (fieldMeta.repeated) {
      this.schema.properties[fieldMeta.fieldName] = GrpcArrayOf(GrpcEnum(id, *enumValuesAndNumbers))
    } else {
      this.schema.properties[fieldMeta.fieldName] = GrpcEnum(id, *enumValuesAndNumbers)
    }

  }

  private fun fqn(typeName: PbTypeName): String {
    // Uses the resolved symbol's qualified name when the type resolves to a symbol, otherwise the
    // path as written in the source.
    val resolvedFqn = (GrpcResolveUtils.resolveMessageOrEnum(typeName) as? PbSymbol)
      ?.qualifiedName?.toString()
    return resolvedFqn ?: typeName.symbolPath.qualifiedName.toString()
  }

  private fun isPrimitive(typeName: String): Boolean = primitiveTypeMappings.keys.contains(typeName)
  /**
   * Only an explicit repeated label counts; any other label, or none, gives false.
   */
  private fun isRepeated(field: PbSimpleField): Boolean = field.declaredLabel?.text == "repeated"

  companion object {

    /**
     * Maps protobuf scalar and selected well-known type names to JSON Schema types; 64-bit
     * integers map to string, matching the proto3 JSON encoding, which writes them as strings.
     */
    private val primitiveTypeMappings = mapOf(
      "bool" to "boolean",
      "int32" to "integer",
      "fixed32" to "integer",
      "uint32" to "integer",
      "sint32" to "integer",
      "int64" to "string",
      "fixed64" to "string",
      "uint64" to "string",
      "sint64" to "string",
      "float" to "number",
      "double" to "number",
      "Any" to "object",
      "Struct" to "object",
      "Empty" to "object",
      "FieldMask" to "string",
      "Timestamp" to "string",
      "Duration" to "string",
      "bytes" to "string",
      "string" to "string",
      "NullValue" to "null"
    )

    internal fun messageToSchema(
      messageDefinition: PbMessageDefinition,
      parentBuilder: GrpcJsonSchemaBuilder? = null
    ): GrpcJsonSchemaBuilder? {
      // A message without a body produces no builder, so callers receive null.
      val messageBody = messageDefinition.body ?: return null

      val schemaBuilder = GrpcJsonSchemaBuilder(messageDefinition.qualifiedName?.toString() ?: "", parentBuilder)
      // Oneof groups are added last, so their allOf conditions are appended after the plain and
      // map properties exist.
      messageBody.simpleFieldList.forEach(schemaBuilder::addField)
      messageBody.mapFieldList.forEach(schemaBuilder::addMapField)
      messageBody.oneofDefinitionList.forEach(schemaBuilder::addOneOfField)
      return schemaBuilder
    }

    /**
     * Carries a field's name, resolved type name and repeated flag, so the mapping methods need
     * not recompute them.
     */
    private data class ProtoFieldMeta(
      val fieldPsi: PbSimpleField,
      val fieldName: String,
      val typeFqn: String,
      val repeated: Boolean
    )
  }
}
