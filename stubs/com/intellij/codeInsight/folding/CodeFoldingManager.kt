// Plain stand-in for the IDE platform host: a project's code folding manager, and the user's code
// folding settings.
package com.intellij.codeInsight.folding

import com.intellij.codeInsight.folding.impl.CodeFoldingManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

abstract class CodeFoldingManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project?): CodeFoldingManager = project!!.service<CodeFoldingManagerImpl>()
  }
}

class CodeFoldingSettings {
  companion object {
    @JvmStatic
    fun getInstance(): CodeFoldingSettings = ApplicationManager.getApplication().service()
  }

  /** Whether regions their language collapses by default start collapsed. */
  @Volatile
  var collapseByDefault = true
}
