// Plain stand-in for the IDE platform host: the PSI of a file.
package com.intellij.psi;

public interface PsiFile extends PsiElement {
}
