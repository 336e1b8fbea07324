// Plain stand-in for the IDE platform host: the base of elements that stand for something outside
// any PSI tree; subclasses answer for their text, place and validity.
package com.intellij.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

abstract class FakePsiElement : NavigatablePsiElement {
  abstract fun getTextOffset(): Int
  abstract fun getTextRange(): TextRange
  abstract fun getParent(): PsiElement?
  abstract fun getTextLength(): Int
  abstract fun textToCharArray(): CharArray
  abstract fun textContains(c: Char): Boolean
  abstract fun acceptChildren(visitor: PsiElementVisitor)
  abstract fun isValid(): Boolean
  abstract fun isWritable(): Boolean
}
