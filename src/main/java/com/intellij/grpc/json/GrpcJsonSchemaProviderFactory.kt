/*
 * Finds the JSON schema that describes the JSON body injected into a gRPC request in an HTTP
 * request file. It first finds the enclosing request and its fully qualified method name. A local
 * .proto definition of the method's parameter message is preferred, and its cached schema file is
 * returned. Without one, it falls back to server reflection: it builds a key from the request's
 * scheme, host, port and service name, then fetches all file descriptors from the running server.
 * It then finds the method by short name and builds a schema from its input type.
 */
package com.intellij.grpc.json

import com.google.protobuf.DescriptorProtos
import com.intellij.grpc.requests.GrpcReflectionService
import com.intellij.grpc.requests.getOrComputeGrpcRequest
import com.intellij.grpc.requests.mapMethodsByServices
import com.intellij.grpc.requests.MethodsByServiceKey
import com.intellij.grpc.restClient.url.asShortName
import com.intellij.grpc.restClient.url.GrpcServiceUrlReference
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.progress.CancellationUtil
import com.jetbrains.jsonSchema.extension.ContentAwareJsonSchemaFileProvider

/**
 * Provides JSON schema for injected file fragment based on the target gRPC method
 */
class GrpcJsonSchemaProviderFactory : ContentAwareJsonSchemaFileProvider {

    override fun getSchemaFile(psiFile: PsiFile): VirtualFile? {
        // assume injected `.json` file
        val grpcRequestPsi = psiFile.let(GrpcLanguageInjectionUtils::findGrpcMethodByInjectedFragment)
        if (grpcRequestPsi == null) return null

        val methodFqn = GrpcResolveUtils.findRequestMethodFqn(grpcRequestPsi) ?: return null
        val parameterMessageDefinition = GrpcResolveUtils.resolveMethodParameter(methodFqn, psiFile.project)
        // The reflection fallback runs only when the local resolve gives no message definition, so
        // a local .proto always takes precedence over the running server.
        val schemaFile = if (parameterMessageDefinition != null) {
            // schema for Protos should be computed from local .proto file
            GrpcMessageToJsonSchemaConverter.getOrComputeSchemaData(parameterMessageDefinition, psiFile.project)
                ?.virtualFile
        } else {
            // with gRPC reflection, can try to get entities from the running app
            tryComputeReflectedSchema(grpcRequestPsi, methodFqn)
        }
        return schemaFile
    }

    private fun tryComputeReflectedSchema(grpcRequestPsi: HttpRequest, methodFqn: String): VirtualFile? {
        val requestTarget = grpcRequestPsi.requestTarget ?: return null
        val grpcRequest = getOrComputeGrpcRequest(requestTarget) ?: return null
        // singleOrNull gives null when the target has zero or several service references, and the
        // lookup then gives up rather than guess a service.
        val serviceNameReference = requestTarget.references.filterIsInstance<GrpcServiceUrlReference>().singleOrNull() ?: return null

        val methodsByServiceKey = MethodsByServiceKey(
            grpcRequest.scheme,
            grpcRequest.host,
            grpcRequest.port,
            serviceNameReference.value
        )
        // Blocks until the reflection future completes, in a way that still lets the surrounding
        // progress be cancelled.
        val descriptors =
            CancellationUtil.getCancellable(
                GrpcReflectionService.getInstance(grpcRequestPsi.project)
                    .retrieveAllProtoDescriptorsFuture(methodsByServiceKey)
            )
        val inputTypeFqn = computeMethodParameterType(descriptors, methodsByServiceKey, methodFqn) ?: return null
        return GrpcMessageToJsonSchemaConverter.computeReflectedSchemaData(inputTypeFqn, descriptors)
    }

    private fun computeMethodParameterType(
        descriptors: List<DescriptorProtos.FileDescriptorProto>,
        methodsByServiceKey: MethodsByServiceKey,
        methodFqn: String
    ): String? {
        val methodsByServices = mapMethodsByServices(descriptors, methodsByServiceKey)
        // Matching uses only the short method name among the methods mapped for this service key,
        // and the first match wins.
        val method = methodsByServices.firstOrNull {
            it.name == methodFqn.asShortName()
        }
        // Protobuf descriptors store type names fully qualified with a leading dot, so
        // ".chat.v1.SendMessageRequest" becomes "chat.v1.SendMessageRequest", the form the
        // reflected schema builder takes.
        return method?.inputType?.removePrefix(".")
    }

}
