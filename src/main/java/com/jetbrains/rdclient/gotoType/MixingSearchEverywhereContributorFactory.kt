package com.jetbrains.rdclient.gotoType

import com.intellij.ide.actions.searcheverywhere.NamesSearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributorFactory
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.jetbrains.rd.ide.model.GotoKey

/**
 * The Search Everywhere tab of a project joined to a backend: the IDE's results mixed with those
 * the backend finds for the popup.
 */
class MixingSearchEverywhereContributorFactory : SearchEverywhereContributorFactory<MixingSearchEverywhereContributor.MixingSearchItem> {
  @Suppress("DEPRECATION")
  override fun createContributor(initEvent: AnActionEvent): MixingSearchEverywhereContributor {
    val project = initEvent.dataContext.getData(PlatformDataKeys.PROJECT)!!
    val session = GotoHost.getInstance(project).getSessionForPopup(ProtocolGotoContributorBase.getDisposablePopup(project)!!, GotoKey.Symbol)
    return MixingSearchEverywhereContributor(NamesSearchEverywhereContributor(project), ProtocolSearchEverywhereContributor(session))
  }
}
