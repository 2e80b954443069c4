// Stand-in for the IDE's PsiReferenceBase (see PsiReference.java).
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  private final T element;
  private final TextRange range;

  /**
   * The range must be given here; the IDE's class can derive it.
   */
  protected PsiReferenceBase(T element, TextRange range) {
    this.element = element;
    this.range = range;
  }

  @Override
  public T getElement() {
    return element;
  }

  @Override
  public TextRange getRangeInElement() {
    return range;
  }

  public String getValue() {
    return range.substring(element.getText());
  }

  public TextRange getAbsoluteRange() {
    return range.shiftRight(element.getTextRange().getStartOffset());
  }
}
