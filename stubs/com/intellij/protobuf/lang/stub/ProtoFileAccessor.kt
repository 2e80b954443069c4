// Stand-in for the IDE protobuf plugin's project-wide lookup of proto definitions by qualified name.
package com.intellij.protobuf.lang.stub

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.protobuf.lang.PbFileType
import com.intellij.protobuf.lang.psi.PbEnumDefinition
import com.intellij.protobuf.lang.psi.PbFile
import com.intellij.protobuf.lang.psi.PbMessageDefinition
import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.protobuf.lang.psi.PbSymbol
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil

/** Finds services, rpcs, messages and enums over all the project's `.proto` files. */
@Service(Service.Level.PROJECT)
class ProtoFileAccessor(private val project: Project) {
  fun findAllServices(): Sequence<PbServiceDefinition> = symbols<PbServiceDefinition>()

  /** The rpcs whose qualified name starts with "[prefix].", e.g. the methods of service [prefix]. */
  fun findAllMethodsWithFqnPrefix(prefix: String): Sequence<PbServiceMethod> =
    symbols<PbServiceMethod>().filter { it.qualifiedName?.toString()?.startsWith("$prefix.") == true }

  fun findMethodByFqn(fqn: String): PbServiceMethod? = symbols<PbServiceMethod>().byFqn(fqn)
  fun findServiceByFqn(fqn: String): PbServiceDefinition? = symbols<PbServiceDefinition>().byFqn(fqn)
  fun findMessageByFqn(fqn: String): PbMessageDefinition? = symbols<PbMessageDefinition>().byFqn(fqn)

  /** A message or enum, top-level or nested, by its qualified name (no leading dot). */
  fun findMessageOrEnumByFqn(fqn: String): PbSymbol? =
    symbols<PbSymbol>().filter { it is PbMessageDefinition || it is PbEnumDefinition }.byFqn(fqn)

  /** Whether [fqn] names a message, an enum, a package or a leading part of a package: a scope the resolver may enter. */
  fun definesName(fqn: String): Boolean =
    files().any { file -> file.packageQualifiedName.toString().let { it == fqn || it.startsWith("$fqn.") } } ||
    findMessageOrEnumByFqn(fqn) != null

  /** The project's `.proto` files, parsed. */
  fun files(): Sequence<PbFile> =
    FileTypeIndex.getFiles(PbFileType, GlobalSearchScope.allScope(project)).asSequence()
      .mapNotNull { PsiManager.getInstance(project).findFile(it) as? PbFile }

  private inline fun <reified T : PbSymbol> symbols(): Sequence<T> = files().flatMap { PsiTreeUtil.findChildrenOfType(it, T::class.java) }

  private fun <T : PbSymbol> Sequence<T>.byFqn(fqn: String): T? = firstOrNull { it.qualifiedName?.toString() == fqn }
}
