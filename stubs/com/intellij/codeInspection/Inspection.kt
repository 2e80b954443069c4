// Stand-in for the IDE's local inspections: a visitor over a file's elements reporting problems with quick fixes.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

/**
 * Built from a project alone here, while the IDE's holder takes an inspection manager, a file and
 * an on-the-fly flag.
 */
interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

interface ProblemDescriptor {
  val psiElement: PsiElement?
  val textRangeInElement: TextRange
  val descriptionTemplate: String
  val fixes: List<LocalQuickFix>
}

class ProblemsHolder(val project: Project) {
  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, rangeInElement: TextRange, description: String, vararg fixes: LocalQuickFix) {
    results += object : ProblemDescriptor {
      override val psiElement = element
      override val textRangeInElement = rangeInElement
      override val descriptionTemplate = description
      override val fixes = fixes.toList()
    }
  }
}

abstract class LocalInspectionTool {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}
