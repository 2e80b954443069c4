/*
 * Wraps a protobuf PSI file held by a smart pointer and exposes its service definitions as
 * ProtoServiceModel objects.
 */
package com.intellij.grpc.model

import com.intellij.protobuf.lang.psi.PbFile
import com.intellij.protobuf.lang.psi.PbServiceDefinition
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil

class ProtoFileModel(private val filePointer: SmartPsiElementPointer<PbFile>) {
  /**
   * Only direct children of the file are scanned, a dead pointer yields an empty sequence, and
   * each read builds new models.
   */
  val services: Sequence<ProtoServiceModel>
    get() = filePointer.element
      .let {PsiTreeUtil.getChildrenOfType(it, PbServiceDefinition::class.java).orEmpty()  }
      .asSequence()
      .map { ProtoServiceModel(SmartPointerManager.createPointer(it)) }
}
