/*
 * Pairs a schema object with its file. Equality and hash use only the file, so instances for the
 * same file are equal whatever their schema objects.
 */
package com.intellij.grpc.json

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.impl.JsonSchemaObject

class JsonSchemaData(
    val virtualFile: VirtualFile,
    val schemaObject: JsonSchemaObject
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonSchemaData) return false
        if (virtualFile != other.virtualFile) return false
        return true
    }

    override fun hashCode(): Int {
        return virtualFile.hashCode()
    }
}
