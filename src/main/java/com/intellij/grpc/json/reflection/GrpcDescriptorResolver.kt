/*
 * Builds lookup tables from fully qualified protobuf type names to message and enum descriptors
 * for a set of file descriptors. Files are grouped by package, and messages are walked recursively
 * so each nested message gets a dotted name. Enums are keyed under either their package or their
 * enclosing message's full name.
 */
package com.intellij.grpc.json.reflection

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto

class GrpcDescriptorResolver(private val protoDescriptors: List<FileDescriptorProto>) {
    val messagesByTypeName: Map<String, DescriptorProto> = createMessageMap()
    /**
     * Must stay after messagesByTypeName, because createEnumMap reads that map and Kotlin runs
     * property initializers in declaration order.
     */
    val enumsByTypeName: Map<String, EnumDescriptorProto> = createEnumMap()

    /**
     * fully qualified message name -> [DescriptorProto]
     * fully qualified message name example:
     *
     * for this proto file
     *
     *     package example;
     *
     *     message M1 {
     *         message M2 {
     *             message M3 {
     *
     *             }
     *         }
     *     }
     *
     * M3's fully qualified message name is `example.M1.M2.M3`.
     */
    private fun createMessageMap(): Map<String, DescriptorProto> {
        // Files that share a package are merged before the walk; if a qualified name repeats,
        // associate keeps the last descriptor.
        return protoDescriptors.groupBy({ it.`package` }, { it.messageTypeList }).mapValues {
            it.value.flatten()
        }.flatMap { collectNestedMessages(it.key, it.value) }.associate { it }
    }

    private fun createEnumMap(): Map<String, EnumDescriptorProto> {
        // Enums nested in messages are prefixed with that message's full name, e.g. example.M1.E;
        // with map +, these win over package-level duplicates.
        return protoDescriptors.groupBy({ it.`package` }, { it.enumTypeList }).mapValues {
            it.value.flatten()
        }.flatMap { collectNestedEnums(it.key, it.value) }.associate { it } +
            messagesByTypeName.flatMap { collectNestedEnums(it.key, it.value.enumTypeList) }
    }

    private fun collectNestedEnums(prefix: String, enums: List<EnumDescriptorProto>): Sequence<Pair<String, EnumDescriptorProto>> {
        return enums.asSequence().map { enum -> concatQualifiedName(prefix, enum.name) to enum }
    }

    // Nested messages of every depth come first, followed by the messages of the current layer
    private fun collectNestedMessages(
        prefix: String,
        messages: List<DescriptorProto>,
    ): Sequence<Pair<String, DescriptorProto>> {
        val currentLayerMessages = messages.map { concatQualifiedName(prefix, it.name) to it }
        return currentLayerMessages.asSequence().flatMap {
            collectNestedMessages(it.first, it.second.nestedTypeList)
        } + currentLayerMessages.asSequence()
    }

    private fun concatQualifiedName(packageName: String, messageName: String): String {
        // With an empty package, names stay bare (M1 rather than .M1).
        return if (packageName.isEmpty()) messageName else "$packageName.$messageName"
    }
}
