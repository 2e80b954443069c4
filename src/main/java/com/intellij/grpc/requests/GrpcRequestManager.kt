/*
 * Picks an executor for a gRPC request and runs it synchronously, as a per-project service. A call
 * to the reflection API method uses a reflection executor. A method found in the project's proto
 * files uses a local-file executor, unless reflection is forced. Any other method goes to an
 * aggregated executor, given descriptors from a symbol lookup. A safe variant turns failures into
 * null, and building the service makes sure a folder for temporary binary descriptors exists under
 * the IDE system path.
 */
package com.intellij.grpc.requests

import com.intellij.grpc.requests.execution.GrpcAggregatedRequestExecutor
import com.intellij.grpc.requests.execution.GrpcLocalFileBasedRequestExecutor
import com.intellij.grpc.requests.execution.GrpcReflectionRequestExecutor
import com.intellij.grpc.requests.execution.GrpcRequestExecutor
import com.intellij.grpc.requests.execution.REFLECTION_API_FQN
import com.intellij.grpc.requests.execution.findProtoDescriptorsWithSymbolRequest
import com.intellij.grpc.restClient.execution.GrpcReflectionWrappingRequest
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.httpClient.execution.common.CommonClientResponse
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

@Service(Service.Level.PROJECT)
internal class GrpcRequestManager(private val project: Project) {
    init {
        // If the folder cannot be created, the error is only logged and the service is still
        // constructed.
        try {
            if (!Files.exists(TEMP_BINARY_DESCRIPTOR_FOLDER)) {
                Files.createDirectories(TEMP_BINARY_DESCRIPTOR_FOLDER)
            }
        }
        catch (exception: IOException) {
            Logger.getInstance(GrpcRequestManager::class.java).warn("Unable to create temp binary file", exception)
        }

    }


    fun executeCallSynchronously(request: GrpcRequest, forceUseReflection: Boolean = false): CommonClientResponse {
        val clientToUse: GrpcRequestExecutor = if (request.methodFqn == REFLECTION_API_FQN) {
            // Only a GrpcReflectionWrappingRequest carries an already prepared request; for any
            // other request type the executor receives null here.
            val preparedRequest = (request as? GrpcReflectionWrappingRequest)?.effectiveRequest
            GrpcReflectionRequestExecutor(request, givenParsedRequest = preparedRequest)
        } else if (!forceUseReflection && hasProtoFileWithFqn(request.methodFqn, project)) {
            GrpcLocalFileBasedRequestExecutor(request, project = project)
        } else {
            GrpcAggregatedRequestExecutor(request, project, findProtoDescriptorsWithSymbolRequest(request.methodFqn))
        }
        return clientToUse.executeUnsafe()
    }

    /**
     * Any Exception from choosing or running the executor becomes null, so callers cannot tell one
     * failure cause from another.
     */
    fun executeCallSynchronouslySafe(request: GrpcRequest, forceUseReflection: Boolean = false): CommonClientResponse? {
        try {
            return executeCallSynchronously(request, forceUseReflection = forceUseReflection)
        }
        catch (ignored: Exception) {
            return null
        }
    }

    private fun hasProtoFileWithFqn(@NlsSafe methodFqn: String, project: Project): Boolean {
        // Looking up proto methods reads PSI, so it runs inside a read action.
        return runReadAction {
            val service = project.service<ProtoFileAccessor>()
            return@runReadAction service.findMethodByFqn(methodFqn) != null
        }
    }

    companion object {
        val TEMP_BINARY_DESCRIPTOR_FOLDER: Path = Paths.get(PathManager.getSystemPath()).resolve("grpc")
    }
}
