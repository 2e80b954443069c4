// Stand-in for the IDE protobuf plugin's PSI interfaces: only the members the plugin reads.
package com.intellij.protobuf.lang.psi

import com.google.common.collect.Multimap
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.QualifiedName
import java.io.Serializable

interface PbElement : PsiElement {
  val pbFile: PbFile
}

interface PbFile : PsiFile, PbElement {
  /** The file's package; no components when it declares none. */
  val packageQualifiedName: QualifiedName
}

/** A named definition with a dotted name: package, then enclosing definitions, then its own name. */
interface PbSymbol : PbElement, PsiNamedElement {
  val qualifiedName: QualifiedName?
}

interface PbServiceDefinition : PbSymbol {
  val body: PbServiceBody?
}

interface PbServiceBody : PbElement {
  val serviceMethodList: List<PbServiceMethod>
}

interface PbServiceMethod : PbSymbol {
  /** The request type, then the response type. */
  val serviceMethodTypeList: List<PbServiceMethodType>
  /** The method's name token. */
  val identifyingElement: PsiElement?
}

interface PbServiceMethodType : PbElement {
  val isStreaming: Boolean
  val messageTypeName: PbTypeName
}

interface PbMessageDefinition : PbSymbol {
  val body: PbMessageBody?
}

interface PbMessageBody : PbElement {
  val simpleFieldList: List<PbSimpleField>
  val mapFieldList: List<PbMapField>
  val oneofDefinitionList: List<PbOneofDefinition>
}

interface PbSimpleField : PbElement, PsiNamedElement {
  val typeName: PbTypeName
  /** The `repeated`, `optional` or `required` keyword, or null. */
  val declaredLabel: PsiElement?
}

interface PbMapField : PbElement, PsiNamedElement {
  val valueType: PbTypeName?
}

interface PbOneofDefinition : PbElement, PsiNamedElement {
  val body: PbOneofBody?
}

interface PbOneofBody : PbElement {
  val simpleFieldList: List<PbSimpleField>
}

interface PbEnumDefinition : PbSymbol {
  /** The values by name. */
  val enumValueMap: Multimap<String, PbEnumValue>
}

interface PbEnumValue : PbElement, PsiNamedElement {
  val numberValue: PbNumberValue?
}

interface PbNumberValue : PbElement {
  val number: Serializable
}

/** A type as written: a scalar such as int32, or a (possibly dotted, possibly leading-dot) message or enum name. */
interface PbTypeName : PbElement {
  val symbolPath: PbSymbolPath
  /** The reference of [symbolPath]; null for scalar types. */
  val effectiveReference: PsiReference?
  /** True when written with a leading dot. */
  val isFullyQualified: Boolean
}

interface PbSymbolPath : PbElement {
  /** The name without a leading dot. */
  val qualifiedName: QualifiedName
}
