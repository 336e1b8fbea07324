// Plain stand-in for the IDE platform host: an element of a file's PSI tree. The stand-in parses
// nothing, so every member has a default answer.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  default Language getLanguage() { return Language.ANY; }

  default PsiFile getContainingFile() { return null; }

  default String getText() { return null; }
}
