/*
 * Reads an rpc method through a smart pointer and derives its names; shortName and isValid fall
 * back to empty or false once the element no longer resolves.
 */
package com.intellij.grpc.model

import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil

class ProtoRpcModel(private val methodDefinitionPointer: SmartPsiElementPointer<PbServiceMethod>) {

  fun isValid() = sourcePsi?.isValid ?: false

  val shortName: String
    get() = sourcePsi?.name.orEmpty()

  val name : String
    get() {
      // A service Greeter with method SayHello gives Greeter.SayHello; an empty service name adds
      // no dot.
      val serviceName = PsiTreeUtil
        .getParentOfType(sourcePsi, PbServiceDefinition::class.java)?.name
        ?.let { if (it.isNotEmpty()) "$it." else it } ?: ""

      return serviceName + sourcePsi?.name
    }

  val sourcePsi: PbServiceMethod?
    get() = methodDefinitionPointer.element
}
