/*
 * An application service, fetched with getInstance, that tells the user in a notification which
 * permissions an action lacked when it did not run.
 */
package com.jetbrains.rdclient.permissions

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class FrontendPermissionHost {
  companion object {
    fun getInstance(): FrontendPermissionHost = ApplicationManager.getApplication().service()
  }

  /** Tells the user that [action] did not run for the permissions its presentation lacks. */
  fun notifyNotPermitted(action: AnAction, e: AnActionEvent) {
    // A presentation without the property gives an empty list, and the message then ends after the
    // colon.
    val permissions = e.presentation.getClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS).orEmpty()
    // Uses the action's own string when the presentation has no text, and joins the names with
    // commas, e.g. 'Format' needs permissions: write.
    Notifications.Bus.notify(Notification("Permissions", "'${e.presentation.text ?: action}' needs permissions: ${permissions.joinToString()}"))
  }
}
