/*
 * Offers completion for the service and method segments of a gRPC request URL in an HTTP request
 * file. The caret offset decides which segment is completed. Candidates come from two sources:
 * services and methods declared in the project's proto files, and names fetched by server
 * reflection from the request's scheme, host and port. Both lists are merged and deduplicated by
 * lookup string. Each candidate carries an insert handler that finishes the URL text.
 */
package com.intellij.grpc.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.grpc.GrpcIcons
import com.intellij.grpc.canExecuteRPC
import com.intellij.grpc.requests.GrpcReflectionService
import com.intellij.grpc.requests.MethodsByServiceKey
import com.intellij.grpc.requests.ServicesKey
import com.intellij.grpc.requests.getOrComputeGrpcRequest
import com.intellij.grpc.restClient.execution.GRPC_SCHEME
import com.intellij.grpc.restClient.url.GrpcMethodUrlReference
import com.intellij.grpc.restClient.url.GrpcServiceUrlReference
import com.intellij.grpc.restClient.url.asFqnPrefix
import com.intellij.grpc.restClient.url.asShortName
import com.intellij.httpClient.http.request.microservices.LastUrlSegmentInsertHandler
import com.intellij.httpClient.http.request.psi.HttpRequestTarget
import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext

class GrpcReflectiveServiceNameCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    // Completion runs on a copy of the file, so the target is looked up from the caret element,
    // and the provider does nothing outside a request target.
    val target = PsiTreeUtil.getParentOfType(parameters.position, HttpRequestTarget::class.java, true)
    if (target == null) return

    // singleOrNull yields null when a reference kind is absent or appears more than once, which
    // turns off the matching completion branch.
    val serviceReference = target.references.filterIsInstance<GrpcServiceUrlReference>().singleOrNull()
    val methodReference = target.references.filterIsInstance<GrpcMethodUrlReference>().singleOrNull()

    // The request is computed from the original target rather than the completion copy, so it is
    // built from the real file's PSI.
    val originalTarget = CompletionUtil.getOriginalOrSelf(target) as HttpRequestTarget
    val grpcRequest = getOrComputeGrpcRequest(originalTarget)
    // When no request can be derived, reflection falls back to the grpc scheme on localhost port
    // 8080.
    val scheme = grpcRequest?.scheme ?: GRPC_SCHEME
    val host = grpcRequest?.host ?: "localhost"
    val port = grpcRequest?.port ?: 8080

    // The service segment is checked first, so if both ranges contain the offset, service names
    // are offered.
    if (serviceReference != null && serviceReference.absoluteRange.contains(parameters.offset)) {
      // Local proto entries come before reflected ones, and distinctBy keeps the first of each
      // lookup string, so a local service hides a reflected one with the same string.
      servicesFromLocalProto(target.project)
        .plus(reflectedServices(target.project, ServicesKey(scheme, host, port)))
        .distinctBy { it.lookupString }
        .forEach {
          // Reflection may be slow, so cancellation is checked before each element is handed over.
          ProgressManager.checkCanceled()
          result.consume(it)
        }
    }
    else if (serviceReference != null && methodReference != null && methodReference.absoluteRange.contains(parameters.offset)) {
      methodsFromLocalProto(target.project, serviceReference.value)
        .plus(reflectedMethods(target.project, MethodsByServiceKey(scheme, host, port, serviceReference.value)))
        .distinctBy { it.lookupString }
        .forEach {
          ProgressManager.checkCanceled()
          result.consume(it)
        }

    }
  }

  private fun servicesFromLocalProto(project: Project): Sequence<LookupElement> {
    return project.service<ProtoFileAccessor>()
      .findAllServices()
      .map { createLocalServiceLookup(it) }
  }

  private fun methodsFromLocalProto(project: Project, serviceFqn: String): Sequence<LookupElement> {
    return project.service<ProtoFileAccessor>()
      .findAllMethodsWithFqnPrefix(serviceFqn)
      .filter { canExecuteRPC(it) }
      .map { createLocalMethodLookup(it) }
  }

  private fun reflectedServices(project: Project, key: ServicesKey): Sequence<LookupElement> {
    // Blocks on the reflection future but aborts when the current progress indicator is cancelled,
    // so closing the popup stops the wait.
    return ApplicationUtil.runWithCheckCanceled(
      project.service<GrpcReflectionService>().retrieveServicesFuture(key),
      ProgressManager.getInstance().progressIndicator)
      .asSequence()
      .map { createRemoteServiceLookup(it) }
  }

  private fun reflectedMethods(project: Project, key: MethodsByServiceKey): Sequence<LookupElement> {
    return ApplicationUtil.runWithCheckCanceled(
      project.service<GrpcReflectionService>().retrieveMethodsForServiceFuture(key),
      ProgressManager.getInstance().progressIndicator)
      .asSequence()
      .map { createRemoteMethodLookup(it) }
  }

  private fun createLocalServiceLookup(serviceDefinition: PbServiceDefinition): LookupElement {
    val packageName = serviceDefinition.qualifiedName.toString().asFqnPrefix()
    // A service without a name gets an empty lookup text. The extra lookup strings let either the
    // short name or the dot-joined qualified name match what was typed.
    return LookupElementBuilder.create(serviceDefinition.name.orEmpty())
      .withIcon(GrpcIcons.Procedure)
      .withTypeText(packageName)
      .withPsiElement(serviceDefinition)
      .withInsertHandler(serviceNameWrapper(packageName))
      .withLookupStrings(listOfNotNull(serviceDefinition.name, serviceDefinition.qualifiedName?.join(".")))
  }

  private fun createLocalMethodLookup(serviceMethod: PbServiceMethod): LookupElement {
    return LookupElementBuilder.create(serviceMethod.name.orEmpty())
      .withIcon(GrpcIcons.Procedure)
      .withPsiElement(serviceMethod)
      .withInsertHandler(requestBodyInserter())
  }

  private fun createRemoteServiceLookup(serviceFqn: String): LookupElement {
    val packageName = serviceFqn.asFqnPrefix()
    // Priority 10.0 lifts reflected entries above local lookups, which carry no priority.
    return LookupElementBuilder.create(serviceFqn.asShortName())
      .withIcon(GrpcIcons.Procedure)
      .withTypeText(packageName)
      .withInsertHandler(serviceNameWrapper(packageName))
      .withLookupStrings(listOfNotNull(serviceFqn.asShortName(), serviceFqn))
      .let { PrioritizedLookupElement.withPriority(it, 10.0) }
  }

  private fun createRemoteMethodLookup(methodName: String): LookupElement {
    return LookupElementBuilder.create(methodName)
      .withIcon(GrpcIcons.Procedure)
      .withInsertHandler(requestBodyInserter())
      .let { PrioritizedLookupElement.withPriority(it, 10.0) }
  }

  // Prepends the package prefix to the inserted service name and appends a "/" for the method segment
  private fun serviceNameWrapper(fqnPrefix: String): InsertHandler<LookupElement>? {
    // With no package prefix, no handler is attached, so only the bare name is inserted, without a
    // slash.
    if (fqnPrefix.isBlank()) {
      return null
    }

    return InsertHandler<LookupElement> { context: InsertionContext, _ ->
      val editor = context.editor
      val document = editor.document

      // The slash is inserted at the later offset first, so startOffset still points at the name
      // when the prefix goes in. With prefix p and name Name the result is p.Name/.
      document.insertString(context.selectionEndOffset, "/")
      document.insertString(context.startOffset, "$fqnPrefix.")
      // Shifts the caret one character right from wherever it ended up after both insertions.
      editor.caretModel.moveToOffset(editor.caretModel.offset + 1)
    }
  }

  private fun requestBodyInserter(): LastUrlSegmentInsertHandler {
    // Uses the shared URL-segment handler with a single content type, application/json.
    return LastUrlSegmentInsertHandler(listOf("application/json"), false)
  }
}
