package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.ConcurrentHashMap

/**
 * The backend "go to" sessions of a project: one per popup and key, ended when the popup is
 * disposed of.
 */
class GotoHost(private val project: Project) {
  companion object {
    fun getInstance(project: Project): GotoHost = project.service()
  }

  private val sessions = ConcurrentHashMap<Pair<Disposable, GotoKey>, GotoPopupSession>()

  fun getSessionForPopup(popup: Disposable, key: GotoKey): GotoPopupSession = sessions.computeIfAbsent(popup to key) { popupAndKey ->
    val lifetime = LifetimeDefinition()
    Disposer.register(popup) { sessions.remove(popupAndKey); lifetime.terminate() }
    GotoPopupSession(project, lifetime, key)
  }

  /** The backend names files by path. */
  fun getItemContainingFile(fileId: String): VirtualFile? = VirtualFile(fileId)
}
