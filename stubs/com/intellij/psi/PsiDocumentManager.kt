// Plain stand-in for the IDE platform host: a project's PSI files per document, made on request.
// No PSI is parsed: a file only knows its project, document and language.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class PsiDocumentManager(private val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }

  private val files = WeakHashMap<Document, PsiFile>()

  /** The languages documents are written in; a document not listed here gets [Language.ANY]. */
  val documentLanguages = WeakHashMap<Document, Language>()

  @Synchronized
  fun getPsiFile(document: Document): PsiFile =
    files.getOrPut(document) { DocumentPsiFile(project, document, documentLanguages[document] ?: Language.ANY) }

  @Synchronized
  fun getCachedPsiFile(document: Document): PsiFile? = files[document]

  private class DocumentPsiFile(private val project: Project, val document: Document, private val language: Language) : PsiFile {
    override fun getProject(): Project = project
    override fun getLanguage(): Language = language
    override fun getContainingFile(): PsiFile = this
    override fun getText(): String = document.text
  }
}
