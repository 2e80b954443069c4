/*
 * Checks how a GRPC request target splits into references, when the method reference resolves, and
 * what text the scheme fix writes.
 */
package com.intellij.grpc.restClient

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.grpc.GreeterProject
import com.intellij.httpClient.http.request.psi.impl.HttpRequestFile
import com.intellij.psi.PsiElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UrlReferencesTest : GreeterProject() {
  @Test
  fun `the URL splits into authority, service and method segments after any scheme`() {
    val ide = project("r.http" to "GRPC grpcs://h:1/pkg.S/M/x\n\n###\nGRPC h:1/pkg.S\n")
    val targets = (ide.psiFile("r.http") as HttpRequestFile).requests.map { it.requestTarget!! }
    assertEquals(listOf("h:1", "pkg.S", "M"), targets[0].references.map { it.rangeInElement.substring(targets[0].text) })
    assertEquals(listOf("(8,11)", "(12,17)", "(18,19)"), targets[0].references.map { it.rangeInElement.toString() })
    // A URL with no method segment yields only the authority and service references.
    assertEquals(listOf("h:1", "pkg.S"), targets[1].references.map { it.rangeInElement.substring(targets[1].text) })
  }

  @Test
  fun `a method resolves with a qualified service only`() {
    val ide = project("greeter.proto" to "", "r.http" to "GRPC h:1/helloworld.Greeter/SayHello\n\n###\nGRPC h:1/Greeter/SayHello\n")
    assertEquals("GrpcMethodUrlReference 'SayHello' -> PbServiceMethod SayHello (greeter.proto:6)", ide.execute("resolve", listOf("r.http", "1:32")))
    // The unqualified service "Greeter" leaves the method unresolved.
    assertEquals("GrpcMethodUrlReference 'SayHello' -> nothing", ide.execute("resolve", listOf("r.http", "4:22")))
  }

  @Test
  fun `the scheme fix removes the scheme, or writes one that ends in a separator once`() {
    fun fixed(fix: GrpcChangeSchemeFix): String {
      val ide = project("r.http" to "GRPC http2://h:1/pkg.S/M")
      val file = ide.psiFile("r.http")
      val holder = ProblemsHolder(ide.project)
      val visitor = GrpcUnsupportedSchemeInspection().buildVisitor(holder, false)
      // The visitor doesn't descend into children by itself, so the whole tree is walked here.
      fun visit(element: PsiElement) { visitor.visitElement(element); element.children.forEach(::visit) }
      visit(file)
      // single() requires exactly one reported problem.
      fix.applyFix(ide.project, holder.results.single())
      return file.getViewProvider().getDocument()!!.text
    }
    assertEquals("GRPC h:1/pkg.S/M", fixed(GrpcChangeSchemeFix("")))
    assertEquals("GRPC grpcs://h:1/pkg.S/M", fixed(GrpcChangeSchemeFix("grpcs://")))
  }
}
