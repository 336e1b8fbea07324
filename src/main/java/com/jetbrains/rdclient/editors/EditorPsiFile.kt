package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

/** The PSI file of the editor's document; null for an editor outside a project. */
fun Editor.getPsiFile(): PsiFile? = project?.let { PsiDocumentManager.getInstance(it).getPsiFile(document) }
