// Stand-in for the IDE's PSI element interface: only the members the plugin and the stand-in call.
// Declared in Java so that Kotlin code can both override getContainingFile() and read .containingFile.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

public interface PsiElement {
  Project getProject();

  PsiFile getContainingFile();

  String getText();

  PsiReference[] getReferences();

  PsiManager getManager();

  boolean isValid();

  PsiElement getParent();

  PsiElement[] getChildren();

  TextRange getTextRange();
}
