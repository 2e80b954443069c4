// Stand-in for the IDE protobuf plugin's type-name reference: resolves a message or enum name by protobuf's scoping rules.
package com.intellij.protobuf.lang.resolve

import com.intellij.openapi.util.TextRange
import com.intellij.protobuf.lang.psi.PbSymbol
import com.intellij.protobuf.lang.psi.PbSymbolPath
import com.intellij.protobuf.lang.stub.ProtoFileAccessor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiTreeUtil

class ProtoSymbolPathReference(private val path: PbSymbolPath) : PsiReference {
  override fun getElement(): PsiElement = path
  override fun getRangeInElement(): TextRange = TextRange(0, path.text.length)

  /**
   * The message or enum named by the path, over all the project's `.proto` files. A leading dot means fully
   * qualified; otherwise the innermost scope (enclosing definitions, then the package, then the root) in which the
   * first name component exists decides, and the rest of the name is looked up inside it.
   */
  override fun resolve(): PbSymbol? {
    val accessor = path.project.getService(ProtoFileAccessor::class.java)
    val name = path.text
    if (name.startsWith(".")) return accessor.findMessageOrEnumByFqn(name.substring(1))
    val first = name.substringBefore('.')
    var scope = (PsiTreeUtil.getParentOfType(path, PbSymbol::class.java)?.qualifiedName ?: path.pbFile.packageQualifiedName).components
    while (true) {
      val prefix = scope.joinToString("") { "$it." }
      if (accessor.definesName(prefix + first)) return accessor.findMessageOrEnumByFqn(prefix + name)
      if (scope.isEmpty()) return null
      scope = scope.dropLast(1)
    }
  }

  override fun toString() = "ProtoSymbolPathReference(${path.text})"
}
