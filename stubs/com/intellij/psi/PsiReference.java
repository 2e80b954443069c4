// Stand-in for the IDE's PsiReference and PsiReferenceBase: a range of an element's text that resolves to another
// element. Declared in Java so that Kotlin code reads element, value and absoluteRange as properties.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public interface PsiReference {
  PsiElement getElement();

  TextRange getRangeInElement();

  PsiElement resolve();
}
