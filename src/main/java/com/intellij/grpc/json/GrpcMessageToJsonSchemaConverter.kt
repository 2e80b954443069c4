/*
 * Turns a gRPC method's request message into a JSON schema from one of two sources. The first is a
 * local .proto message definition, whose schema text is wrapped in an in-memory file and read
 * through its PSI into a schema object. That file and object are paired and cached per definition
 * until the proto modification tracker changes. The second is descriptors fetched by reflection,
 * which are rebuilt on every call with no caching and yield only the file. A null from any step
 * makes the whole result null.
 */
package com.intellij.grpc.json

import com.google.protobuf.DescriptorProtos
import com.intellij.grpc.getProtoModificationTracker
import com.intellij.grpc.json.reflection.GrpcDescriptorResolver
import com.intellij.grpc.json.reflection.GrpcReflectedJsonSchemaBuilder
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import com.jetbrains.jsonSchema.impl.JsonSchemaReader

object GrpcMessageToJsonSchemaConverter {
    /**
     * @param inputTypeFqn for example "chat.v1.SendMessageRequest"
     */
    fun computeReflectedSchemaData(inputTypeFqn: String, descriptors: List<DescriptorProtos.FileDescriptorProto>): VirtualFile? {
        val schema = GrpcReflectedJsonSchemaBuilder.messageToSchema(
            inputTypeFqn,
            GrpcDescriptorResolver(descriptors)
        )?.build() ?: return null
        // The schema lives only in memory, named after the type, for example
        // "chat.v1.SendMessageRequest_schema.json".
        return LightVirtualFile("${inputTypeFqn}_schema.json", schema)
    }

    fun getOrComputeSchemaData(parameterMessageDefinition: PbMessageDefinition, project: Project): JsonSchemaData? {
        // The cache is attached to the message definition element, so each message keeps its own
        // schema until the proto tracker reports a change.
        return CachedValuesManager.getManager(project).getCachedValue(parameterMessageDefinition) {
            val schemaData = computeSchemaData(parameterMessageDefinition, project)
            CachedValueProvider.Result.create(
                schemaData,
                getProtoModificationTracker(project)
            )
        }
    }

    /**
     * Goes from the request to its method name, then to the parameter message, and returns null if
     * either lookup fails.
     */
    fun getOrComputeSchemaData(grpcRequestPsi: HttpRequest, project: Project): JsonSchemaData? {
        val methodFqn = GrpcResolveUtils.findRequestMethodFqn(grpcRequestPsi) ?: return null
        val parameterMessageDefinition = GrpcResolveUtils.resolveMethodParameter(methodFqn, project) ?: return null
        return getOrComputeSchemaData(parameterMessageDefinition, project)
    }

    private fun computeSchemaData(
        parameterMessageDefinition: PbMessageDefinition,
        project: Project
    ): JsonSchemaData? {
        val schemaFile = computeSchemaFile(parameterMessageDefinition) // create a schema file
            ?: return null
        val schemaObject =
            computeSchemaObject(schemaFile, project) ?: return null
        return JsonSchemaData(schemaFile, schemaObject)
    }

    private fun computeSchemaFile(parameterMessageDefinition: PbMessageDefinition): VirtualFile? {
        val schema = GrpcJsonSchemaBuilder.messageToSchema(
            parameterMessageDefinition
        )?.build() ?: return null

        return LightVirtualFile("${parameterMessageDefinition.qualifiedName}_schema.json", schema)
    }

    private fun computeSchemaObject(schemaFile: VirtualFile, project: Project): JsonSchemaObject? {
        // JsonSchemaReader reads from the PSI tree, so the light file must first be resolved to a
        // PsiFile through the project's PsiManager.
        val psiFile = PsiManager.getInstance(project).findFile(schemaFile) ?: return null
        return JsonSchemaReader(schemaFile).read(psiFile)
    }
}
