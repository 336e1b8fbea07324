// Plain stand-in for the IDE platform host: the PSI of a project's files and elements one can go
// to. No PSI is parsed: a file only knows its project.
package com.intellij.psi

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class PsiManager(private val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.service()
  }

  private val files = ConcurrentHashMap<String, PsiFile>()

  fun findFile(file: VirtualFile): PsiFile? = files.computeIfAbsent(file.path) { PsiFile { project } }
}

interface NavigatablePsiElement : PsiElement, NavigationItem

abstract class PsiElementVisitor
