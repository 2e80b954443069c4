/*
 * Turns protobuf message descriptors from a GrpcDescriptorResolver into a pretty-printed JSON
 * Schema string. The entry point is messageToSchema: it creates a builder for one message and
 * feeds each field to addField, which sorts the field into primitive, map, message or enum and
 * writes a property into that builder's schema. A nested message or map value gets a child builder
 * that shares the root builder as topLevelBuilder, so every nested definition lands in the root
 * schema's definitions. Before recursing, a placeholder definition is stored to stop endless
 * recursion on cyclic types. build serializes the schema with Jackson.
 */
package com.intellij.grpc.json.reflection

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.intellij.grpc.json.mappings.GrpcArrayOf
import com.intellij.grpc.json.mappings.GrpcEnum
import com.intellij.grpc.json.mappings.GrpcJsonObject
import com.intellij.grpc.json.mappings.GrpcJsonSchema
import com.intellij.grpc.json.mappings.GrpcMapField
import com.intellij.grpc.json.mappings.GrpcMessage
import com.intellij.grpc.json.mappings.GrpcMessageBeingEvaluated
import com.intellij.grpc.json.mappings.GrpcPrimitive
import com.intellij.grpc.json.mappings.GrpcReference
import com.intellij.openapi.diagnostic.Logger

class GrpcReflectedJsonSchemaBuilder private constructor(
    private val rootMessageFqn: String,
    private val resolver: GrpcDescriptorResolver,
    givenTopLevelBuilder: GrpcReflectedJsonSchemaBuilder? = null
) {
    /**
     * The root builder points to itself; child builders point to the root, so all of them share
     * one definitions map.
     */
    private val topLevelBuilder = givenTopLevelBuilder ?: this

    private val objectMapper = ObjectMapper(JsonFactory())
    private val schema = GrpcJsonSchema(schemaTypeDependingOnLevel())

    /**
     * The root schema gets no type, while nested message schemas are typed "object".
     */
    private fun schemaTypeDependingOnLevel(): String? {
        if (topLevelBuilder === this) {
            return null
        }
        return "object"
    }

    private fun assembleSchema(): GrpcMessage {
        return schema
    }

    fun build(): String {
        return objectMapper
            .writerWithDefaultPrettyPrinter()
            .writeValueAsString(schema) ?: ""
    }

    /**
     * The checks run in order. Map comes before message because a map field is also TYPE_MESSAGE,
     * pointing to a map-entry type. Any other qualifier, such as one for groups, is only logged,
     * and the field gets no property.
     */
    fun addField(field: FieldDescriptorProto): GrpcReflectedJsonSchemaBuilder {
        with(assembleMetadata(field)) {
            if (this == null) {
                return@with
            }

            when {
                isPrimitive(this) -> mapPrimitiveField(this)
                isMap(this) -> addMapField(this)
                isMessage(this) -> mapMessage(this)
                isEnum(this) -> mapEnum(this)
                else -> {
                    Logger.getInstance(GrpcReflectedJsonSchemaBuilder::class.java)
                        .warn("Field type resolved to $typeQualifier object, mapping skipped")
                }
            }
        }

        return this
    }

    /**
     * A field without a name is skipped. The leading dot of a protobuf fully qualified type name
     * is removed, so ".pkg.Msg" becomes "pkg.Msg" for lookups in the resolver maps.
     */
    private fun assembleMetadata(field: FieldDescriptorProto): ProtoFieldMeta? {
        val fieldName = field.name ?: return null
        val typeQualifier = field.type.name
        val typeName = field.typeName.removePrefix(".")
        val repeated = field.isRepeated()
        val optional = field.isOptional()

        return ProtoFieldMeta(fieldName, typeQualifier, typeName, repeated, optional)
    }

    /**
     * Only a message type whose resolved descriptor has the mapEntry option counts as a map. An
     * unresolved type is treated as a plain message.
     */
    private fun isMap(field: ProtoFieldMeta): Boolean {
        return when {
            field.typeQualifier == "TYPE_MESSAGE" -> resolver.messagesByTypeName[field.typeName]?.options?.mapEntry
                ?: false
            else -> false
        }
    }

    private fun isMessage(field: ProtoFieldMeta) = field.typeQualifier == "TYPE_MESSAGE"
    private fun isEnum(field: ProtoFieldMeta) = field.typeQualifier == "TYPE_ENUM"

    private fun addMapField(field: ProtoFieldMeta): GrpcReflectedJsonSchemaBuilder {
        // A map-entry type that does not resolve, or that lacks exactly two fields, adds nothing
        // for this field.
        resolver.messagesByTypeName[field.typeName]?.let { typeDescriptor ->
            // a map entry message holds exactly a key and a value field
            typeDescriptor.fieldList?.takeIf { it.size == 2 }?.let { entryFields ->
                with(entryFields.last()) {
                    // The second entry field is the map's value; the key's type is not used.
                    assembleMetadata(this)?.let {
                        processMapField(it, field.fieldName)
                    }
                }
            }
        }

        return this
    }

    private fun processMapField(valueFieldMeta: ProtoFieldMeta, fieldName: String) {
        // For root "pkg.Req" and field "labels" of type map<string, int64>, the property
        // references the id "pkg.Req/labels". The definition "labels" then becomes a map of
        // objects typed "string".
        val rootDefinitionUrl = "$rootMessageFqn/$fieldName"
        schema.properties[fieldName] = GrpcReference(fieldName, id = rootDefinitionUrl)

        when {
            isPrimitive(valueFieldMeta) -> {
                val substitutedType = primitiveTypeMappings[valueFieldMeta.typeQualifier]
                topLevelBuilder.schema.definitions[fieldName] =
                    GrpcMapField(GrpcJsonObject(type = substitutedType), id = rootDefinitionUrl)
            }
            else -> {
                // A non-primitive value is referenced by its type name.
                topLevelBuilder.schema.definitions[fieldName] =
                    GrpcMapField(GrpcReference(valueFieldMeta.typeName), rootDefinitionUrl)
            }
        }

        // Only a value type that resolves to a message descriptor gets its own definition, built
        // once via handleCyclicImports.
        resolver.messagesByTypeName[valueFieldMeta.typeName]
            ?.apply {
                handleCyclicImports(valueFieldMeta.typeName) {
                    messageToSchema(valueFieldMeta.typeName, resolver, topLevelBuilder)
                        ?.assembleSchema()
                        ?.let { topLevelBuilder.schema.definitions[valueFieldMeta.typeName] = it }
                }
            }
    }

    private fun mapPrimitiveField(fieldMeta: ProtoFieldMeta) {
        // With the table below, TYPE_INT64 maps to "string" and TYPE_INT32 to "integer". A
        // repeated field wraps the same primitive in an array.
        val substitutedType = primitiveTypeMappings[fieldMeta.typeQualifier]
        val rootDefinitionUrl = "$rootMessageFqn/${fieldMeta.fieldName}"

        schema.properties[fieldMeta.fieldName] = when {
            fieldMeta.repeated -> GrpcArrayOf(
                GrpcPrimitive(
                    substitutedType,
                    rootDefinitionUrl
                )
            )
            else -> GrpcPrimitive(substitutedType, rootDefinitionUrl)
        }
    }

    private fun mapMessage(fieldMeta: ProtoFieldMeta) {
        // A reference back to the root message uses "#/" and does not recurse.
        if (handleTopLevelSchemaReference(fieldMeta)) {
            return
        }
        val definitionId = "$rootMessageFqn/${fieldMeta.fieldName}"

        schema.properties[fieldMeta.fieldName] = when {
            fieldMeta.repeated -> GrpcArrayOf(
                GrpcReference(
                    fieldMeta.typeName,
                    id = definitionId
                )
            )
            else -> GrpcReference(fieldMeta.typeName, id = definitionId)
        }


        // The child builder gets topLevelBuilder, so its own nested definitions also go to the
        // root. Its finished schema replaces the placeholder under the type name.
        handleCyclicImports(fieldMeta.typeName) {
            messageToSchema(fieldMeta.typeName, resolver, topLevelBuilder)
                ?.assembleSchema()
                ?.let {
                    topLevelBuilder.schema.definitions[fieldMeta.typeName] = it
                }
        }
    }
    private fun mapEnum(fieldMeta: ProtoFieldMeta) {
        // An enum that the resolver cannot find gets no property.
        val enumType = resolver.enumsByTypeName[fieldMeta.typeName] ?: return
        val entries = enumType.valueList
        // all value names first, followed by all value numbers
        val enumValuesAndNumbers: Array<Any> = (entries.map { it.name } + entries.mapNotNull { it.number })
            .toTypedArray()
        val definitionId = "$rootMessageFqn/${fieldMeta.fieldName}"
        schema.properties[fieldMeta.fieldName] = when {
            fieldMeta.repeated -> GrpcArrayOf(GrpcEnum(definitionId, *enumValuesAndNumbers))
            else -> GrpcEnum(definitionId, *enumValuesAndNumbers)
        }
    }

    private fun handleTopLevelSchemaReference(fieldMeta: ProtoFieldMeta): Boolean {
        val parentRootFqn = topLevelBuilder.rootMessageFqn
        // Only the root message is matched here; cycles through deeper types are caught by
        // handleCyclicImports.
        if (parentRootFqn.isNotBlank() && fieldMeta.typeName == parentRootFqn) {
            val definitionId = "$rootMessageFqn/${fieldMeta.fieldName}"
            schema.properties[fieldMeta.fieldName] = when {
                fieldMeta.repeated -> GrpcArrayOf(GrpcReference("", "#/", definitionId))
                else -> GrpcReference("", "#/", definitionId)
            }
            return true
        }
        return false
    }

    // a placeholder definition marks the type as in progress, so recursive references stop here
    private fun handleCyclicImports(definitionFqn: String, newMappingAction: () -> Unit) {
        // Any existing entry, whether a placeholder or a finished schema, means the type is
        // handled already, so the action is not run.
        topLevelBuilder.schema.definitions[definitionFqn]
            ?.let { return }

        // The placeholder must be stored before the action runs, so that recursive visits of the
        // same type return early. If the action stores nothing, for example because the message
        // does not resolve, the placeholder remains.
        topLevelBuilder.schema.definitions[definitionFqn] = GrpcMessageBeingEvaluated
        newMappingAction()
    }

    /**
     * Message, enum and group types have no entry in the table, so they never count as primitive.
     */
    private fun isPrimitive(field: ProtoFieldMeta) =
        field.typeName.isEmpty() && (field.typeQualifier in primitiveTypeMappings.keys)

    private fun FieldDescriptorProto.isRepeated() =
        label.name == "LABEL_REPEATED"

    private fun FieldDescriptorProto.isOptional() =
        label.name == "LABEL_OPTIONAL"

    companion object {
        /**
         * The keys are names of FieldDescriptorProto.Type constants, and the values are JSON
         * Schema types. 64-bit integers map to "string", as in the protobuf JSON mapping.
         */
        private val primitiveTypeMappings = mapOf(
            "TYPE_DOUBLE" to "number",
            "TYPE_FLOAT" to "number",

            "TYPE_INT64" to "string",
            "TYPE_UINT64" to "string",
            "TYPE_FIXED64" to "string",
            "TYPE_SFIXED64" to "string",
            "TYPE_SINT64" to "string",

            "TYPE_STRING" to "string",
            "TYPE_BYTES" to "string",

            "TYPE_BOOL" to "boolean",

            "TYPE_INT32" to "integer",
            "TYPE_FIXED32" to "integer",
            "TYPE_UINT32" to "integer",
            "TYPE_SFIXED32" to "integer",
            "TYPE_SINT32" to "integer"
        )

        /**
         * The builder is created before the lookup, but null is returned when the message does not
         * resolve. Fields are added in descriptor order, so a later field with the same name
         * replaces an earlier property.
         */
        internal fun messageToSchema(
            messageFqn: String,
            resolver: GrpcDescriptorResolver,
            parentBuilder: GrpcReflectedJsonSchemaBuilder? = null
        ): GrpcReflectedJsonSchemaBuilder? {
            val schemaBuilder =
                GrpcReflectedJsonSchemaBuilder(messageFqn, resolver, parentBuilder)
            val messageDescriptor = resolver.messagesByTypeName[messageFqn] ?: return null
            messageDescriptor.fieldList.forEach { field ->
                schemaBuilder.addField(field)
            }
            return schemaBuilder
        }

        /**
         * Holds the facts about one field that the classification and mapping methods read.
         */
        private data class ProtoFieldMeta(
            val fieldName: String,
            val typeQualifier: String,
            val typeName: String,
            val repeated: Boolean,
            val isOptional: Boolean
        )
    }
}
