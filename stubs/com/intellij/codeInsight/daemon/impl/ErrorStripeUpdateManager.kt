// Plain stand-in for the IDE platform host: a project's repaints of editors' error stripes (the
// marks beside the scroll bar). Nothing is drawn; each launched repaint is recorded.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.CopyOnWriteArrayList

class ErrorStripeUpdateManager {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): ErrorStripeUpdateManager = project.service()
  }

  val repaintedEditors = CopyOnWriteArrayList<Editor>()

  fun launchRepaintErrorStripePanel(editor: Editor, psiFile: PsiFile?) {
    repaintedEditors.add(editor)
  }
}
