package com.intellij.grpc.documentation

import com.intellij.grpc.GrpcBundle
import com.intellij.lang.documentation.DocumentationProvider
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.protobuf.lang.psi.PbElement
import com.intellij.protobuf.lang.psi.PbFile
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.protobuf.lang.psi.PbServiceMethodType
import com.intellij.protobuf.lang.psi.PbSimpleField
import com.intellij.protobuf.lang.psi.PbSymbol
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil

class ProtoDocumentationProvider : DocumentationProvider {

  override fun getDocumentationElementForLink(psiManager: PsiManager?, link: String?, context: PsiElement?): PsiElement? {
    if (link != null) {
      // substringAfter returns the whole string when the prefix is missing, so a bare dotted name
      // still resolves.
      val objectCoordinates = link.substringAfter("psi_element://")
      return resolvePsiElementByText(objectCoordinates, context)
    }
    return null
  }

  private fun resolvePsiElementByText(objectCoordinates: String?, context: PsiElement?): PsiElement? {
    if (objectCoordinates == null) return null
    // Only the file holding the context element is searched, so names defined in other files are
    // not found.
    val currentFile = context?.containingFile as? PbFile ?: return null
    val nestingPackages = objectCoordinates.split(".").asSequence()
    // Walks the dotted path from the file down to the element; any unresolved segment yields null
    return ensureCorrectPackage(nestingPackages, currentFile).fold<String, PbElement>(currentFile) { result, nextSegment -> resolvePsiNode(result, nextSegment) ?: return null }
  }

  // Strips the leading package segment when it matches the file's package, otherwise nothing is left to resolve
  private fun ensureCorrectPackage(sequence: Sequence<String>, currentFile: PbFile): Sequence<String> {
    // The whole package name is compared against the first dotted segment. For example, package
    // "demo" and link "demo.Greeter.Hello" leave Greeter then Hello to walk. An empty remainder
    // makes the fold return the file itself.
    return if (currentFile.packageQualifiedName.toString() == sequence.firstOrNull())
      sequence.drop(1)
    else
      sequenceOf()
  }

  /**
   * Each call descends one level. A file yields top-level services or messages, a service yields
   * its methods, and a message yields its simple fields. Anything else ends the walk, and the
   * first match wins on duplicate names.
   */
  private fun resolvePsiNode(currentNode: PbElement, name: String): PbElement? {
    return when (currentNode) {
      is PbFile -> PsiTreeUtil.getChildrenOfAnyType(currentNode, PbServiceDefinition::class.java, PbMessageDefinition::class.java).find {
        it.name == name
      }
      is PbServiceDefinition -> PsiTreeUtil.getChildrenOfType(currentNode.body, PbServiceMethod::class.java)?.find { it.name == name }
      is PbMessageDefinition -> PsiTreeUtil.getChildrenOfType(currentNode.body, PbSimpleField::class.java)?.find { it.name == name }
      else -> null
    }
  }

  override fun generateDoc(element: PsiElement?, originalElement: PsiElement?): String? {
    return when (element) {
      is PbServiceMethod -> generateServiceMethodDoc(element)
      is PbMessageDefinition -> generateMessageDoc(element)
      is PbServiceDefinition -> generateServiceDoc(element)
      else -> null
    }
  }

  @NlsSafe
  private fun generateServiceMethodDoc(serviceMethod: PbServiceMethod): String? {
    val types = PsiTreeUtil.getChildrenOfType(serviceMethod, PbServiceMethodType::class.java)
    // Exactly two method types are expected: the first is the request and the last is the
    // response. Any other count produces no documentation.
    if (types != null && types.size == 2) {
      val (acceptedType, returnedType) = types.first() to types.last()
      val serviceDefinition = PsiTreeUtil.getParentOfType(serviceMethod, PbServiceDefinition::class.java, false)
      // Produces the fully qualified service link, a line break, then "rpc Name (Req) returns
      // (Resp)" with the keywords taken from the bundle.
      val description = HtmlBuilder().reference(serviceDefinition, true).newLine()
        .code(GrpcBundle.message("protobuf.documentation.rpc") + " ")
        .code(getPresentableName(serviceMethod) + " ", true)
        .inBraces {
          reference(acceptedType)
        }
        .code(" " + GrpcBundle.message("protobuf.documentation.returns.statement") + " ")
        .inBraces {
          reference(returnedType)
        }.wrapWithHtmlBody()
      return description.toString()
    }
    return null
  }

  @NlsSafe
  private fun generateMessageDoc(messageDefinition: PbMessageDefinition): String {
    val description = HtmlBuilder().code(GrpcBundle.message("protobuf.documentation.message") + " ")
      .code(getPresentableName(messageDefinition) + " ", true)
      .inBraces {
        // Each simple field goes on its own indented line. A missing body still renders empty
        // parentheses followed by a break.
        messageDefinition.body?.simpleFieldList?.forEach {
          newLine()
          tab()
          fieldDescription(it)
        }
        newLine()
      }.wrapWithHtmlBody()
    return description.toString()
  }

  @NlsSafe
  private fun generateServiceDoc(serviceDefinition: PbServiceDefinition): String {
    val description = HtmlBuilder().code(GrpcBundle.message("protobuf.documentation.service") + " ")
      .code(getPresentableName(serviceDefinition) + " ", true)
      .inBraces {
        // Lists each rpc as a link on its own indented line, just like the message field listing.
        serviceDefinition.body?.serviceMethodList?.forEach {
          newLine()
          tab()
          rpcDescription(it)
        }
        newLine()
      }.wrapWithHtmlBody()
    return description.toString()
  }

  private fun HtmlBuilder.rpcDescription(serviceMethod: PbServiceMethod): HtmlBuilder {
    code(GrpcBundle.message("protobuf.documentation.rpc") + " ")
    reference(serviceMethod)
    return this
  }

  private fun HtmlBuilder.fieldDescription(field: PbSimpleField): HtmlBuilder {
    val symbol = field.typeName.symbolPath
    val references = symbol.references
    // A type path with no references, such as a scalar type, is printed as plain text. Otherwise
    // the link target comes from re-resolving the field's qualified type name.
    if (references.isEmpty()) code(field.typeName.text + " " + field.name)
    else {
      // If resolution fails, reference receives null and appends nothing, leaving only the field
      // name.
      resolvePsiElementByText(getQualifiedName(field), field).run {
        reference(this)
        code(" " + field.name)
      }
    }
    return this
  }

  private fun HtmlBuilder.inBraces(payload : HtmlBuilder.() -> Any): HtmlBuilder {
    code("(")
    // The payload's return value is ignored, which is why any lambda result is accepted.
    this.payload()
    code(")")
    return this
  }

  /**
   * The link target is always the qualified name, while the text is short unless useFqn is set. If
   * either one is missing, nothing is appended.
   */
  private fun HtmlBuilder.reference(element: PsiElement?, useFqn : Boolean = false): HtmlBuilder {
    if (element == null) return this
    val link = createReferenceLink(element) ?: return this
    val text = getPresentableName(element, useFqn) ?: return this
    appendLink(link, text)
    return this
  }

  private fun HtmlBuilder.code(@NlsSafe text: String, boldFont: Boolean = false): HtmlBuilder {
    append(if (boldFont) HtmlChunk.text(text).code().bold() else HtmlChunk.text(text).code())
    return this
  }

  private fun HtmlBuilder.newLine(): HtmlBuilder {
    append(HtmlChunk.br())
    return this
  }

  private fun HtmlBuilder.tab(): HtmlBuilder {
    // Appended raw so the entities render as spaces instead of being escaped as literal text.
    appendRaw(StringUtil.repeat("&nbsp;", 4))
    return this
  }

  @NlsSafe
  private fun createReferenceLink(psiElement: PsiElement): String? {
    val typeName = getPresentableName(psiElement, true) ?: return null
    return "psi_element://$typeName"
  }

  @NlsSafe
  private fun getPresentableName(psiElement: PsiElement, useFqn : Boolean = false): String? = if (useFqn) getQualifiedName(psiElement) else getShortName(psiElement)

  private fun getShortName(psiElement: PsiElement): String? {
    return when (psiElement) {
      is PbServiceDefinition, is PbServiceMethod, is PbMessageDefinition -> {
        (psiElement as? PsiNamedElement)?.name
      }
      is PbServiceMethodType -> {
        // A method type's short name is the type path exactly as written in the rpc signature.
        psiElement.messageTypeName.symbolPath.qualifiedName.toString()
      }
      is PbSimpleField -> {
        psiElement.typeName.symbolPath.text
      }
      else -> null
    }
  }

  private fun getQualifiedName(psiElement: PsiElement): String? {
    return when (psiElement) {
      is PbServiceDefinition, is PbServiceMethod, is PbMessageDefinition -> {
        (psiElement as? PbSymbol)?.qualifiedName?.toString()
      }
      is PbServiceMethodType -> {
        val packageName = getPackageName(psiElement)
        val messageName = psiElement.messageTypeName.symbolPath.qualifiedName.toString()
        "$packageName.$messageName"
      }
      is PbSimpleField -> {
        // A fully qualified type is used as written. Otherwise the file's package is prepended, so
        // Foo in package demo becomes "demo.Foo".
        if (psiElement.typeName.isFullyQualified)
          psiElement.typeName.symbolPath.qualifiedName.toString()
        else {
          val packageName = getPackageName(psiElement)
          val typeName = psiElement.typeName.symbolPath.qualifiedName
          "$packageName.$typeName"
        }
      }
      else -> null
    }
  }

  private fun getPackageName(pbElement: PbElement): String {
    return pbElement.pbFile.packageQualifiedName.toString()
  }
}
