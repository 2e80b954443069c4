/*
 * Turns a gRPC request and protobuf type references into protobuf PSI. A method FQN is derived
 * from the request URL path and looked up through ProtoFileAccessor. Its request message type is
 * then resolved through the symbol reference on its type name.
 */
package com.intellij.grpc.json

import com.intellij.grpc.restClient.url.prepareFqn
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.protobuf.lang.psi.PbTypeName
import com.intellij.protobuf.lang.resolve.ProtoSymbolPathReference
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiElement

object GrpcResolveUtils {
    internal fun resolveMethodParameter(methodFqn: String, project: Project): PbMessageDefinition? {
        val methodDefinition = project.service<ProtoFileAccessor>().findMethodByFqn(methodFqn) ?: return null
        val parameters = methodDefinition.serviceMethodTypeList
        // Only a method with exactly two type entries, request and response, is accepted, and the
        // first entry is taken as the parameter; any other count yields null.
        val parameterReference = if (parameters.size == 2) parameters.first().messageTypeName?.effectiveReference else null
        val parameterElement = when (parameterReference) {
            is ProtoSymbolPathReference -> parameterReference.resolve()
            else -> return null
        }
        // A resolved target that is not a message definition, such as an enum, gives null.
        return parameterElement as? PbMessageDefinition
    }

    internal fun resolveMessageOrEnum(typeName: PbTypeName?): PsiElement? {
        val parameterReference = typeName?.effectiveReference
        // Only path references resolve; the result may be a message or an enum, and any other
        // reference kind gives null.
        return when (parameterReference) {
            is ProtoSymbolPathReference -> parameterReference.resolve()
            else -> null
        }
    }

    internal fun findRequestMethodFqn(requestPsi: HttpRequest): String? {
        // The path is read with an empty substitutor, so no request variables are supplied when
        // building it.
        val path = requestPsi.requestTarget
            ?.pathAbsolute
            ?.getHttpPath(HttpRequestVariableSubstitutor.empty()) ?: return null
        return path.prepareFqn()
    }
}
