/*
 * Navigates from a position inside a JSON body injected into a gRPC HTTP request to the protobuf
 * field that position names. The handler finds the enclosing request and resolves the caret
 * element against the JSON schema built for that request. It takes an id from the first resolved
 * schema object and splits it into a message FQN and a field name. It then finds the message,
 * either by FQN or as the method's request parameter, and searches its fields. Once the request is
 * found, any later miss returns the source element itself; earlier misses return an empty array.
 */
package com.intellij.grpc.json

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.impl.JsonSchemaObject
import com.jetbrains.jsonSchema.impl.JsonSchemaResolver

class GrpcRequestBodyGotoDeclarationHandler : GotoDeclarationHandler {
    override fun getGotoDeclarationTargets(sourceElement: PsiElement?, offset: Int, editor: Editor?): Array<PsiElement> {
        if (sourceElement == null) return emptyArray()
        val project = sourceElement.project ?: return emptyArray()

        val file = sourceElement.containingFile ?: return emptyArray()
        val grpcRequestPsi = GrpcLanguageInjectionUtils.findGrpcMethodByInjectedFragment(file) ?: return emptyArray()

        // Only the first resolved schema is consulted: if retrieveId gives null for it, the result
        // is null even when later schemas would yield an id.
        val id = resolveElementInsideJsonSchema(grpcRequestPsi, sourceElement, project)
            .map(::retrieveId)
            .firstOrNull()
        if (id == null) {
            return arrayOf(sourceElement)
        }

        // For example, "pkg.Msg/name" gives ("pkg.Msg", "name") and "name" gives (null, "name").
        val (messageFqn, fieldName) = parseFieldCoordinates(id)

        val messageDefinition = findTargetMessageDefinition(messageFqn, grpcRequestPsi, project)
            ?: return arrayOf(sourceElement)

        // The order decides ties when a name repeats across kinds: a simple field wins over a map
        // field, and a map field wins over a oneof member.
        val fieldPsi = findSimpleField(messageDefinition, fieldName)
            ?: findMapField(messageDefinition, fieldName)
            ?: findOneOfField(messageDefinition, fieldName)
            ?: return arrayOf(sourceElement)

        return arrayOf(fieldPsi)
    }

    // Splits "messageFqn/fieldName"; anything else is treated as a bare field name
    private fun parseFieldCoordinates(id: String): Pair<String?, String> {
        // Exactly one slash is required, so "a/b/c" splits into three parts and is kept whole as
        // the field name.
        val path = id.split("/").takeIf { it.size == 2 }
        return path?.let { it.first() to it.last() } ?: (null to id)
    }

    private fun findTargetMessageDefinition(messageFqn: String?, grpcRequestPsi: HttpRequest, project: Project): PbMessageDefinition? {
        // A null or blank FQN falls back to the request message of the called gRPC method.
        return if (messageFqn.isNullOrBlank()) {
            findRequestParameterMessageDefinition(grpcRequestPsi, project)
        } else {
            project.service<ProtoFileAccessor>().findMessageByFqn(messageFqn)
        }
    }

    private fun findRequestParameterMessageDefinition(grpcRequestPsi: HttpRequest, project: Project): PbMessageDefinition? {
        val methodFqn = GrpcResolveUtils.findRequestMethodFqn(grpcRequestPsi) ?: return null
        return GrpcResolveUtils.resolveMethodParameter(methodFqn, project)
    }

    private fun findSimpleField(messageDefinition: PbMessageDefinition, name: String): PsiElement? {
        return messageDefinition.body?.simpleFieldList?.find { it.name == name }
    }

    private fun findMapField(messageDefinition: PbMessageDefinition, name: String): PsiElement? {
        return messageDefinition.body?.mapFieldList?.find { it.name == name }
    }

    private fun findOneOfField(messageDefinition: PbMessageDefinition, name: String): PsiElement? {
        // Only simple fields nested in oneof groups are searched; map fields inside a oneof are
        // not looked at.
        return messageDefinition.body?.oneofDefinitionList?.asSequence()?.flatMap { oneOf ->
            oneOf.body?.simpleFieldList ?: emptyList()
        }?.find { it.name == name }
    }

    private fun resolveElementInsideJsonSchema(
        grpcRequestElement: HttpRequest,
        injectedRequestBodyElement: PsiElement,
        project: Project
    ): Sequence<JsonSchemaObject> {
        val jsonSchemaData = GrpcMessageToJsonSchemaConverter.getOrComputeSchemaData(grpcRequestElement, project) ?: return emptySequence()
        val schemaObject = jsonSchemaData.schemaObject
        val walker = JsonLikePsiWalker.getWalker(injectedRequestBodyElement, schemaObject) ?: return emptySequence()
        val element = walker.findElementToCheck(injectedRequestBodyElement) ?: return emptySequence()
        val position = walker.findPosition(element, true) ?: return emptySequence()
        val resolver = JsonSchemaResolver(injectedRequestBodyElement.project, schemaObject, position, walker.createValueAdapter(element))
        // The resolver can return several schema variants for one position, which is why a
        // sequence is returned.
        return resolver.resolve().asSequence()
    }

    private fun retrieveId(schemaObject: JsonSchemaObject): String? {
        return when {
            // The cases are tried in this order: the first oneOf alternative's id (possibly null),
            // then the array item schema's id, then the object's own id, then the tail of the
            // pointer. For example, a pointer "#/definitions/pkg.Msg" becomes "pkg.Msg" and then
            // "Msg".
            schemaObject.oneOf != null -> schemaObject.oneOf?.asSequence()?.map(JsonSchemaObject::getId)?.firstOrNull()
            schemaObject.itemsSchema != null -> schemaObject.itemsSchema?.id
            schemaObject.id != null -> schemaObject.id
            schemaObject.pointer.isNotBlank() -> schemaObject.pointer.substringAfterLast("/").substringAfterLast(".")
            else -> null
        }
    }
}
