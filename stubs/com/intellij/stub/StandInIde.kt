// The start: a command-line stand-in IDE. It opens a project folder, loads the plugin from its
// META-INF/plugin.xml and calls the registered extensions as the IDE would, one command per job, printing plain text.
// Usage: <project folder> <command> [args]; a position is line:column, 1-based.
package com.intellij.stub

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.httpClient.actions.AddRequestTemplateProvider
import com.intellij.httpClient.actions.HttpRequestOpenCollectionExternalProvider
import com.intellij.httpClient.execution.common.CommonClientRequest
import com.intellij.httpClient.execution.common.CommonClientResponseBody
import com.intellij.httpClient.execution.common.CommonClientResponseBody.TextStream.Message
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.execution.common.RequestExecutionSupport
import com.intellij.httpClient.execution.common.RunContext
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.HttpRequest
import com.intellij.httpClient.http.request.psi.impl.HttpRequestFile
import com.intellij.httpClient.http.request.psi.impl.HttpRequestMessageBodyImpl
import com.intellij.lang.Language
import com.intellij.lang.documentation.DocumentationProvider
import com.intellij.microservices.endpoints.EndpointsUrlTargetProvider
import com.intellij.microservices.endpoints.SearchScopeEndpointsFilter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.protobuf.ide.gutter.PbGeneratedCodeConverterProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileBase
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.spellchecker.BundledDictionaryProvider
import com.jetbrains.jsonSchema.extension.ContentAwareJsonSchemaFileProvider
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

class StandInIde(projectFolder: Path) {
  val project: Project = ProjectImpl(projectFolder.toAbsolutePath().normalize())

  fun psiFile(name: String): PsiFileBase =
    project.basePath.resolve(name).takeIf { Files.isRegularFile(it) }
      ?.let { PsiManager.getInstance(project).findFile(LocalVirtualFile(it)) as? PsiFileBase } ?: error("Cannot open $name")

  private fun offset(file: PsiFileBase, position: String): Int {
    val (line, column) = position.split(":").map { it.toInt() }
    return file.fileText.lineSequence().take(line - 1).sumOf { it.length + 1 } + column - 1
  }

  /** The deepest element whose range holds [offset], its end included. */
  private fun elementAt(file: PsiElement, offset: Int): PsiElement =
    file.children.firstOrNull { offset in it.textRange.startOffset..it.textRange.endOffset }?.let { elementAt(it, offset) } ?: file

  private fun request(file: String, n: String?): HttpRequest =
    (psiFile(file) as HttpRequestFile).requests.getOrNull((n?.toInt() ?: 1) - 1) ?: error("No request ${n ?: 1} in $file")

  private fun describe(element: PsiElement?): String = when (element) {
    null -> "nothing"
    is PsiFile -> "${element.javaClass.simpleName.removeSuffix("Impl")} ${element.name}"
    else -> "${element.javaClass.simpleName.removeSuffix("Impl")} ${(element as? PsiNamedElement)?.name ?: element.text.lineSequence().first()}" +
            " (${element.containingFile.name}:${element.containingFile.text.substring(0, element.textRange.startOffset).count { it == '\n' } + 1})"
  }

  private fun walk(element: PsiElement): List<PsiElement> = listOf(element) + PsiTreeUtil.findChildrenOfType(element, PsiElement::class.java)

  @Suppress("UNCHECKED_CAST")
  private fun support(request: HttpRequest): RequestExecutionSupport<CommonClientRequest> =
    PluginExtensions.get<RequestExecutionSupport<CommonClientRequest>>("com.intellij.httpClient.requestExecutionSupport")
      .firstOrNull { it.canProcess(RequestContext(project, request.httpMethod, request.scheme)) }
    ?: error("No request execution support takes ${request.httpMethod} ${request.scheme ?: ""}")

  private fun convert(request: HttpRequest, support: RequestExecutionSupport<CommonClientRequest>): CommonClientRequest =
    support.getRequestConverter().psiToCommonRequest(SmartPointerManager.createPointer(request), HttpRequestVariableSubstitutor.empty())

  /** Runs a request through the HTTP Client's pipeline: the status and body, each streamed message, or the error. */
  fun run(file: String, n: String?): String {
    val request = request(file, n)
    val support = support(request)
    val handler = support.getRequestHandler()
    val commonRequest = convert(request, support)
    val response = try {
      handler.prepareExecutionEnvironment(commonRequest, RunContext(project))
      handler.execute(commonRequest, RunContext(project))
    } catch (e: Exception) {
      return "Error: ${e.message}"
    }
    return when (val body = response.body) {
      is CommonClientResponseBody.Text -> listOf(response.statusPresentation, body.text.trimEnd()).filter { it.isNotBlank() }.joinToString("\n")
      is CommonClientResponseBody.TextStream -> buildList {
        collectBlocking(body) { message ->
          when (message) {
            is Message.Content.Complete -> add(message.text.trimEnd())
            is Message.ConnectionClosed.WithError -> add("Error: ${message.error.message}")
            is Message.ConnectionClosed.End -> add("(stream ended)")
          }
          message !is Message.ConnectionClosed
        }
      }.joinToString("\n")
    }
  }

  private class StopCollecting : RuntimeException()

  /** Collects a streamed body on this thread while [onMessage] returns true. */
  private fun collectBlocking(body: CommonClientResponseBody.TextStream, onMessage: (Message) -> Boolean) {
    var failure: Throwable? = null
    val collect: suspend () -> Unit = { body.content.collect { if (!onMessage(it)) throw StopCollecting() } }
    collect.startCoroutine(Continuation(EmptyCoroutineContext) { result -> failure = result.exceptionOrNull() })
    failure?.takeUnless { it is StopCollecting }?.let { throw it }
  }

  fun export(file: String, n: String?): String {
    val request = request(file, n)
    val support = support(request)
    return support.getRequestConverter().toExternalFormInner(convert(request, support), file)
  }

  fun extensions(): String = PluginExtensions.registrations.groupBy { it.extensionPoint }.entries.joinToString("\n") { (point, registrations) ->
    point + registrations.joinToString("") { r ->
      "\n  " + (r.className?.also { Class.forName(it) } ?: r.attributes.entries.joinToString(" ") { "${it.key}=${it.value}" })
    }
  }

  fun generated(languageId: String, name: String): String {
    val language = object : Language(languageId) {}
    return PluginExtensions.get<PbGeneratedCodeConverterProvider>("com.intellij.protobuf.generatedCodeConverterProvider")
      .filter { it.acceptsLanguage(language) }
      .joinToString("\n") {
        val converter = it.protoConverter
        "${it.javaClass.simpleName}: proto to code ${converter.protoToCodeEntityName(name)}; code to proto ${converter.codeEntityNameToProtoName(name)}"
      }.ifEmpty { "No converter accepts $languageId" }
  }

  fun dictionary(): String = PluginExtensions.get<BundledDictionaryProvider>("com.intellij.spellchecker.bundledDictionaryProvider")
    .flatMap { provider -> provider.getBundledDictionaries().map { provider.javaClass.getResource(it)?.readText() ?: error("Missing dictionary $it") } }
    .joinToString("\n") { it.trim() }

  fun resolve(file: String, position: String): String {
    val psi = psiFile(file)
    val offset = offset(psi, position)
    // Every reference on the element and its ancestors whose absolute range holds the offset, both
    // ends included, is listed and resolved, while the IDE takes just the reference at the caret.
    return generateSequence(elementAt(psi, offset)) { it.parent }.flatMap { it.references.asSequence() }
      .filter { ref -> ref.getRangeInElement().shiftRight(ref.getElement().textRange.startOffset).let { offset in it.startOffset..it.endOffset } }
      .joinToString("\n") { "${it.javaClass.simpleName} '${it.getRangeInElement().substring(it.getElement().text)}' -> ${describe(it.resolve())}" }
      .ifEmpty { "No reference at $position" }
  }

  fun complete(file: String, position: String): String {
    val psi = psiFile(file)
    val offset = offset(psi, position)
    val result = CompletionResultSet()
    val parameters = CompletionParameters(elementAt(psi, offset), offset)
    PluginExtensions.get<CompletionContributor>("com.intellij.completion.contributor").forEach { it.fillCompletionVariants(parameters, result) }
    val document = psi.getViewProvider().getDocument()!!
    // The typed prefix is the run of letters, digits, '_' and '.' before the caret, so "GET ht"
    // with the caret at the end gives "ht". A lookup matches when one of its strings starts with
    // that prefix in any case, while the IDE matches through the result set's prefix matcher,
    // which also takes camel humps.
    val prefix = document.text.substring(0, offset).takeLastWhile { it.isLetterOrDigit() || it == '_' || it == '.' }
    // Lookups are ordered by priority alone, while the IDE also applies its completion weighers.
    val lookups = result.elements.filter { e ->
      ((e as? LookupElementBuilder)?.allLookupStrings ?: listOf(e.lookupString)).any { it.startsWith(prefix, ignoreCase = true) }
    }.sortedByDescending { it.priority }
    // The top lookup is inserted straight away, as if it were chosen, while the IDE shows the list
    // and lets the user pick.
    val first = lookups.firstOrNull() ?: return "No completions"
    val editor = EditorImpl(document, offset)
    val start = offset - prefix.length
    document.replaceString(start, offset, first.lookupString)
    editor.caretModel.moveToOffset(start + first.lookupString.length)
    first.handleInsert(InsertionContext(editor, start, start + first.lookupString.length))
    val lineStart = document.text.lastIndexOf('\n', start - 1) + 1
    return lookups.joinToString("\n") { "${it.lookupString}${(it as? LookupElementBuilder)?.typeText?.let { t -> " ($t)" } ?: ""}" } +
           "\nAfter inserting ${first.lookupString}: " + document.text.substring(lineStart).lineSequence().first()
  }

  private fun body(request: HttpRequest): HttpRequestMessageBodyImpl =
    request.requestBody as? HttpRequestMessageBodyImpl ?: error("The request has no body")

  fun schema(file: String, n: String?): String {
    val injected = body(request(file, n)).injectedFile
    return PluginExtensions.get<ContentAwareJsonSchemaFileProvider>("com.intellij.jsonSchema.contentAwareSchemaFileProvider")
      .firstNotNullOfOrNull { it.getSchemaFile(injected) }?.contentsToString() ?: "No schema"
  }

  fun goto(file: String, position: String): String {
    val psi = psiFile(file)
    val offset = offset(psi, position)
    val request = (psi as HttpRequestFile).requests.firstOrNull { offset in it.textRange.startOffset..it.textRange.endOffset } ?: error("Not in a request")
    val body = body(request)
    val injected = body.injectedFile as PsiFileBase
    val source = injected.findElementAt(offset - body.textRange.startOffset) ?: error("Not in the body")
    val editor = EditorImpl(injected.getViewProvider().getDocument()!!, offset - body.textRange.startOffset)
    return PluginExtensions.get<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler")
      .flatMap { it.getGotoDeclarationTargets(source, editor.caretModel.offset, editor)?.toList().orEmpty() }
      .joinToString("\n") { describe(it) }.ifEmpty { "No targets" }
  }

  private val documentationProviders get() = PluginExtensions.get<DocumentationProvider>("com.intellij.lang.documentationProvider")

  fun doc(file: String, position: String): String {
    val psi = psiFile(file)
    // Each element from the caret upward is passed as both the target and the original element,
    // with no reference resolved first, while the IDE passes the resolved target and the element
    // under the caret.
    return generateSequence(elementAt(psi, offset(psi, position))) { it.parent }
      .firstNotNullOfOrNull { element -> documentationProviders.firstNotNullOfOrNull { it.generateDoc(element, element) } } ?: "No documentation"
  }

  fun docLink(file: String, link: String): String {
    val psi = psiFile(file)
    val element = documentationProviders.firstNotNullOfOrNull { it.getDocumentationElementForLink(psi.manager, link, psi) }
                  ?: return "Link $link resolves to nothing"
    return describe(element) + "\n" + (documentationProviders.firstNotNullOfOrNull { it.generateDoc(element, element) } ?: "")
  }

  fun endpoints(): String = PluginExtensions.get<EndpointsUrlTargetProvider<Any, Any>>("com.intellij.microservices.endpointsProvider")
    .flatMap { provider ->
      listOf("${provider.presentation.title} (${provider.getStatus(project)})") +
      provider.getEndpointGroups(project, SearchScopeEndpointsFilter(GlobalSearchScope.allScope(project))).flatMap { group ->
        provider.getEndpoints(group).filter { provider.isValidEndpoint(group, it) }.map { endpoint ->
          val presentation = provider.getEndpointPresentation(group, endpoint)
          "  ${presentation.getPresentableText()} [${presentation.getLocationString()}] " + provider.getUrlTargetInfo(group, endpoint).joinToString { target ->
            "${target.getMethods().joinToString("|")} ${target.authorities.joinToString("|")}${target.path}"
          }
        }
      }
    }.joinToString("\n")

  fun markers(file: String): String {
    val psi = psiFile(file)
    val result = mutableListOf<RelatedItemLineMarkerInfo<*>>()
    val providers = PluginExtensions.get<RelatedItemLineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider")
    walk(psi).forEach { element -> providers.forEach { it.collectNavigationMarkers(element, result) } }
    return result.joinToString("\n") { "${describe(it.element)}: ${it.tooltip}" }.ifEmpty { "No markers" }
  }

  private fun problems(psi: PsiFile): ProblemsHolder = ProblemsHolder(project).also { holder ->
    PluginExtensions.get<LocalInspectionTool>("com.intellij.localInspection").forEach { tool ->
      val visitor = tool.buildVisitor(holder, false)
      // Each element is handed to visitElement directly, so only that method runs, while the IDE
      // calls element.accept(visitor), which reaches a language visitor's more specific visit
      // methods.
      walk(psi).forEach { visitor.visitElement(it) }
    }
  }

  fun inspect(file: String): String = problems(psiFile(file)).results.withIndex().joinToString("\n") { (i, problem) ->
    "${i + 1}. ${problem.descriptionTemplate}: '${problem.textRangeInElement.substring(problem.psiElement!!.text)}'" +
    problem.fixes.withIndex().joinToString("") { (j, fix) -> "\n   fix ${j + 1}: ${fix.getFamilyName()}" }
  }.ifEmpty { "No problems" }

  fun fix(file: String, problemIndex: String, fixIndex: String): String {
    val psi = psiFile(file)
    val problem = problems(psi).results[problemIndex.toInt() - 1]
    problem.fixes[fixIndex.toInt() - 1].applyFix(project, problem)
    return psi.getViewProvider().getDocument()!!.text
  }

  fun newRequest(file: String, position: String): String {
    val psi = psiFile(file)
    val document = psi.getViewProvider().getDocument()!!
    val editor = EditorImpl(document, offset(psi, position))
    // Every registered action is updated and, if it is enabled and visible, performed on the same
    // editor one after another, while the IDE performs only the action the user invoked.
    PluginExtensions.get<AnAction>("com.intellij.actions").forEach { action ->
      val event = AnActionEvent(project, mapOf(CommonDataKeys.EDITOR to editor))
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    }
    return document.text
  }

  fun templates(): String = PluginExtensions.get<AddRequestTemplateProvider>("com.intellij.httpClient.addRequestTemplateProvider")
    .flatMap { it.provideTemplates() }
    .joinToString("\n") { "${it.presentation} (${it.group}/${it.templateName}):\n" + (LiveTemplates.find(it.templateName, it.group) ?: "missing template") }

  fun collections(): String = PluginExtensions.get<HttpRequestOpenCollectionExternalProvider>("com.intellij.httpClient.openCollectionExternalProvider")
    .flatMap { it.provideCollectionFiles().entries }
    .joinToString("\n") { (name, file) -> "$name: ${file?.path}\n" + (file?.contentsToString()?.trim() ?: "") }

  fun execute(command: String, args: List<String>): String {
    fun arg(i: Int) = args.getOrNull(i) ?: error("Missing argument ${i + 1} of $command")
    return when (command) {
      "run" -> run(arg(0), args.getOrNull(1))
      "export" -> export(arg(0), args.getOrNull(1))
      "complete" -> complete(arg(0), arg(1))
      "resolve" -> resolve(arg(0), arg(1))
      "schema" -> schema(arg(0), args.getOrNull(1))
      "goto" -> goto(arg(0), arg(1))
      "doc" -> doc(arg(0), arg(1))
      "doc-link" -> docLink(arg(0), arg(1))
      "endpoints" -> endpoints()
      "markers" -> markers(arg(0))
      "generated" -> generated(arg(0), arg(1))
      "inspect" -> inspect(arg(0))
      "fix" -> fix(arg(0), arg(1), arg(2))
      "new-request" -> newRequest(arg(0), arg(1))
      "templates" -> templates()
      "collections" -> collections()
      "dictionary" -> dictionary()
      "extensions" -> extensions()
      else -> error("Unknown command $command")
    }
  }

  /** Closes the IDE: the application's services are disposed. */
  fun close() = ApplicationManager.getApplication().dispose()
}

fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("Usage: <project folder> <command> [args]")
    exitProcess(2)
  }
  val ide = StandInIde(Path.of(args[0]))
  val status = try {
    println(ide.execute(args[1], args.drop(2)))
    0
  } catch (e: IllegalStateException) {
    System.err.println(e.message)
    1
  } finally {
    ide.close()
  }
  exitProcess(status)
}
