/*
 * Project-level service that asks a gRPC server, through its reflection API, for its service list
 * and for the file descriptors defining a given service, caching each result per key in a
 * short-lived ExpirableFutureTaskCache. Public methods return futures; on a miss the cache calls
 * retrieveServices or retrieveAllProtoDescriptors, which run the reflection request synchronously
 * through GrpcRequestManager. Method names are derived from the cached descriptors, so both
 * lookups for one key share a single reflection call.
 */
package com.intellij.grpc.requests

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto
import com.intellij.grpc.requests.execution.GrpcReflectionResponse
import com.intellij.grpc.requests.execution.REFLECTION_API_SERVICE_FQN
import com.intellij.grpc.requests.execution.findProtoDescriptorsWithSymbolRequest
import com.intellij.grpc.requests.execution.listServicesRequest
import com.intellij.grpc.restClient.execution.GrpcReflectionWrappingRequest
import com.intellij.grpc.restClient.url.asShortName
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class GrpcReflectionService(private val project: Project) {
  private val expirableServicesCache: ExpirableFutureTaskCache<ServicesKey, List<String>> =
    ExpirableFutureTaskCache(valueComputation = ::retrieveServices)

  private val expirableDescriptorsCache: ExpirableFutureTaskCache<MethodsByServiceKey, List<FileDescriptorProto>> =
    ExpirableFutureTaskCache(valueComputation = ::retrieveAllProtoDescriptors)

  fun retrieveServicesFuture(key : ServicesKey) = expirableServicesCache.get(key)

  /**
   * Reuses the cached descriptor future and keeps only the names of the matching service's
   * non-client-streaming methods.
   */
  fun retrieveMethodsForServiceFuture(key : MethodsByServiceKey) = retrieveAllProtoDescriptorsFuture(key).handle {
    descriptors, _ -> mapMethodsByServices(descriptors, key).map(MethodDescriptorProto::getName)
  }

  fun retrieveAllProtoDescriptorsFuture(key: MethodsByServiceKey) = expirableDescriptorsCache.get(key)

  internal fun retrieveServices(key: ServicesKey) : List<String> {
    val manager: GrpcRequestManager = project.service()
    val request = listServicesRequest()
    // A response that is null or not a GrpcReflectionResponse ends in an empty list.
    val response = manager.executeCallSynchronouslySafe(GrpcReflectionWrappingRequest(host = key.host, port = key.port, scheme = key.scheme, effectiveRequest = request), forceUseReflection = true) as? GrpcReflectionResponse
    val services = response?.lazyParseableReflectionResponse?.allServicesList() ?: emptyList()
    // The reflection service itself is dropped so only the server's own services are reported.
    return services.filter { name -> name != REFLECTION_API_SERVICE_FQN }
  }

  internal fun retrieveAllProtoDescriptors(key: MethodsByServiceKey) : List<FileDescriptorProto> {
    val manager: GrpcRequestManager = project.service()
    val request = findProtoDescriptorsWithSymbolRequest(key.serviceFqn)
    val response = manager.executeCallSynchronouslySafe(GrpcReflectionWrappingRequest(host = key.host, port = key.port, scheme = key.scheme, effectiveRequest = request), forceUseReflection = true) as? GrpcReflectionResponse
    return response?.lazyParseableReflectionResponse?.allProtoDescriptors() ?: emptyList()
  }

  companion object {
    fun getInstance(project : Project) = project.service<GrpcReflectionService>()
  }
}

/**
 * Searches the services of every file descriptor for the first whose name equals the short name of
 * key.serviceFqn; if two descriptors declare it, only the first one's methods count, and no match
 * gives an empty list.
 */
fun mapMethodsByServices(descriptors : List<FileDescriptorProto>, key: MethodsByServiceKey) : List<MethodDescriptorProto> =
  descriptors
    .asSequence()
    .flatMap (FileDescriptorProto::getServiceList)
    .find { it.name == key.serviceFqn.asShortName() }
    ?.methodList
    ?.filter { it.clientStreaming.not() }
    ?: emptyList()
