// Plain stand-in for the IDE platform host: the action registry's listeners of popup menus, and
// the presentation key for missing permissions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.util.Key

abstract class ActionManagerEx : ActionManager() {
  companion object {
    @JvmStatic
    fun getInstanceEx(): ActionManagerEx = getInstance() as ActionManagerEx
  }

  abstract fun addActionPopupMenuListener(listener: ActionPopupMenuListener, parentDisposable: Disposable)
}

interface ActionPopupMenuListener {
  fun actionPopupMenuReleased(menu: ActionPopupMenu)
}

object ActionUtil {
  /** The permissions an action lacks, put on its presentation by its update. */
  @JvmField
  val UNSATISFIED_PERMISSIONS = Key.create<List<String>>("UnsatisfiedPermissions")
}
