// Plain stand-in for the IDE platform host: the Search Everywhere action, whose open popups the
// project keeps per client.
package com.intellij.ide.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap

object SearchEverywhereAction {
  @Deprecated("Kept for old callers")
  val SEARCH_EVERYWHERE_POPUP = Key<ConcurrentHashMap<ClientId, JBPopup>>("SearchEverywherePopup")
}
