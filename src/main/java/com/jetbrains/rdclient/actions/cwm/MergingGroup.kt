/*
 * Combines a local action group with a remote one so that one group shows both. The update starts
 * from the local presentation and takes the remote one only where it is shown and the local one is
 * not. Children fall back to the local list whenever remote children, the backend id or its
 * expand-response entry are missing. Otherwise the registration host merges both sides, with their
 * uncustomised variants where present.
 */
package com.jetbrains.rdclient.actions.cwm

import com.intellij.ide.ui.customization.CustomisedActionGroup
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionGroupWrapper
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SkipOperation
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rdclient.actions.base.AsyncActionGroupExpandResponseElement

private class MergingGroup(val local: ActionGroup, val remote: ActionGroup, val host: FrontendActionsRegistrationHost) : ActionGroupWrapper(local) {
  override fun update(e: AnActionEvent) {
    super.update(e)
    val remote = try {
      e.updateSession.presentation(remote)
    }
    catch (operation: SkipOperation) {
      // If the session skips the remote presentation, the group is forced enabled and visible
      // instead of keeping the local result.
      e.presentation.setEnabledAndVisible(true)
      return
    }
    // take the remote presentation when it is shown but the local one is not
    if (!e.presentation.isEnabledAndVisible && remote.isEnabledAndVisible
        || !e.presentation.isVisible && remote.isVisible) {
      e.presentation.copyFrom(remote)
    }
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val children = super.getChildren(e)
    val remoteChildren = try {
      e?.updateSession?.children(remote).orEmpty()
    } catch (operation: SkipOperation) { emptyList() }
    // A null event or a SkipOperation gives an empty list here, so the e!! below cannot fail.
    if (remoteChildren.isEmpty()) return children
    val backendId = ActionProvider.getId(remote) ?: return children
    val expandResponse = AsyncActionGroupExpandResponseElement.fromEvent(e!!) ?: return children
    val backendChildren = expandResponse.children.firstOrNull { it.id == backendId } ?: return children
    // The original id is kept only when it differs from the current one, so an uncustomised
    // backend id gets no second lookup.
    val backendIdOriginal = ActionProvider.extractNonCustomizedId(backendId).takeIf { it != backendId }
    val backendChildrenOriginal = backendIdOriginal ?. let { id ->
      expandResponse.children.firstOrNull { it.id == id }
    }
    // Only a customised local group supplies its delegate's children as the original list; any
    // other group passes null.
    val childrenOriginal = when (val originalLocal = local) {
      is CustomisedActionGroup -> e.updateSession.children(originalLocal.delegate)
      else -> null
    }
    return host.mergeChildren(local, children, childrenOriginal, backendChildren, backendChildrenOriginal, false)
  }
}
