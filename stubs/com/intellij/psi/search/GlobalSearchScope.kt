// Plain stand-in for the IDE platform host: a search scope over a project (no search is run).
package com.intellij.psi.search

import com.intellij.openapi.project.Project

class GlobalSearchScope private constructor(val project: Project) {
  companion object {
    @JvmStatic
    fun allScope(project: Project): GlobalSearchScope = GlobalSearchScope(project)
  }
}
