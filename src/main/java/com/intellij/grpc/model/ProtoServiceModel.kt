/*
 * Wraps a protobuf service definition held by a smart pointer, listing its rpc methods as
 * ProtoRpcModel objects and giving its qualified name, or an empty string when unresolved.
 */
package com.intellij.grpc.model

import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.protobuf.lang.psi.PbServiceMethod
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil

class ProtoServiceModel(private val serviceDefinitionPointer: SmartPsiElementPointer<PbServiceDefinition>) {
  val rpcModels: Sequence<ProtoRpcModel>
    get() {
      // findChildrenOfType searches all descendants, not only direct children, and each read
      // creates fresh pointers.
      val methodDefinitions = PsiTreeUtil.findChildrenOfType(serviceDefinitionPointer.element, PbServiceMethod::class.java)
      return methodDefinitions.asSequence()
        .map { ProtoRpcModel(SmartPointerManager.createPointer(it)) }
    }

  val serviceQualifiedName: String
    get() {
      return serviceDefinitionPointer.element?.qualifiedName?.toString().orEmpty()
    }
}
