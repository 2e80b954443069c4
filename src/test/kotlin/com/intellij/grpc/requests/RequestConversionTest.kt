/*
 * Checks that GRPC lines of an .http file turn into GrpcRequest values with default scheme,
 * authority and method name. It also checks which request contexts GrpcRequestExecutionSupport
 * accepts.
 */
package com.intellij.grpc.requests

import com.intellij.grpc.GreeterProject
import com.intellij.grpc.restClient.execution.GrpcRequest
import com.intellij.grpc.restClient.execution.GrpcRequestConverter
import com.intellij.grpc.restClient.execution.GrpcRequestExecutionSupport
import com.intellij.httpClient.execution.common.RequestContext
import com.intellij.httpClient.http.request.HttpRequestVariableSubstitutor
import com.intellij.httpClient.http.request.psi.impl.HttpRequestFile
import com.intellij.psi.SmartPointerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RequestConversionTest : GreeterProject() {
  private fun convert(vararg urls: String): List<GrpcRequest> {
    // Each URL becomes its own "GRPC ..." request, with "###" between requests.
    val ide = project("r.http" to urls.joinToString("\n\n###\n") { "GRPC $it" })
    return (ide.psiFile("r.http") as HttpRequestFile).requests.map {
      // An empty substitutor leaves the URLs as written.
      GrpcRequestConverter().psiToCommonRequest(SmartPointerManager.createPointer(it), HttpRequestVariableSubstitutor.empty())
    }
  }

  @Test
  fun `the scheme, host and port get their defaults`() {
    // The cases are: no scheme, grpcs, https, an explicit port, and the malformed "a:1:2".
    val requests = convert("example.org/pkg.S/M", "grpcs://example.org/pkg.S/M", "https://example.org/pkg.S/M", "example.org:9/pkg.S/M", "a:1:2/pkg.S/M")
    assertEquals(listOf("grpc", "grpcs", "https", "grpc", "grpc"), requests.map { it.scheme })
    // A missing port becomes 80 for grpc and 443 for grpcs or https. An explicit port is kept, and
    // "a:1:2" falls back to localhost:80.
    assertEquals(listOf("example.org:80", "example.org:443", "example.org:443", "example.org:9", "localhost:80"), requests.map { it.authority })
  }

  @Test
  fun `the path becomes the method's qualified name`() {
    // A trailing slash is dropped: "/pkg.S/M/" and "/pkg.S/M" both give "pkg.S.M".
    assertEquals(listOf("pkg.S.M", "pkg.S.M"), convert("h:1/pkg.S/M", "h:1/pkg.S/M/").map { it.methodFqn })
  }

  @Test
  fun `requests are taken by the GRPC method or a grpc scheme, never in debug mode`() {
    val support = GrpcRequestExecutionSupport()
    val project = project().project
    // Accepted are the GRPC method with no scheme and a grpcs scheme under POST. Rejected are
    // https under POST and any request in debug mode, even GRPC with grpc.
    assertTrue(support.canProcess(RequestContext(project, "GRPC", null)))
    assertTrue(support.canProcess(RequestContext(project, "POST", "grpcs")))
    assertFalse(support.canProcess(RequestContext(project, "POST", "https")))
    assertFalse(support.canProcess(RequestContext(project, "GRPC", "grpc", debugMode = true)))
  }
}
