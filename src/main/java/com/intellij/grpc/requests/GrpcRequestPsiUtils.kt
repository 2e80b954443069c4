/*
 * Builds the gRPC request for an HTTP-client request target and caches it on that PSI element. The
 * cached value is dropped when the modification tracker for the HTTP request language changes. On
 * the first call after that, the request is rebuilt from the enclosing HttpRequest, with variables
 * resolved by the default substitutor for the target's file.
 */
package com.intellij.grpc.requests

import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.grpc.restClient.execution.assembleRequestInput
import com.intellij.httpClient.http.request.HttpRequestLanguage
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil

fun getOrComputeGrpcRequest(requestTarget: HttpRequestTarget): GrpcRequest? {
    // A null result is cached too, so a target with no enclosing request is not looked at again
    // until the tracker changes.
    return CachedValuesManager.getCachedValue(requestTarget) {
        val request = assembleGrpcRequest(requestTarget)
        val modificationTracker = requestTarget.manager.modificationTracker
        CachedValueProvider.Result.create(request, modificationTracker.forLanguage(HttpRequestLanguage))
    }
}

private fun assembleGrpcRequest(requestTarget: HttpRequestTarget): GrpcRequest? {
    val project = requestTarget.project
    // With strict set to true, the target itself is skipped and only its ancestors are searched;
    // if no HttpRequest encloses it, the result is null.
    val httpRequest = PsiTreeUtil.getParentOfType(requestTarget, HttpRequest::class.java, true) ?: return null
    val substitutor = HttpRequestVariableSubstitutor.getDefault(project, requestTarget.containingFile)
    return assembleRequestInput(httpRequest, substitutor)
}
