/*
 * Feeds backend search results into a Search Everywhere tab. fetchWeightedElements asks the
 * session for matching short names, expands each name into its items, and wraps each item with its
 * file and renderer data. It then hands each one to the consumer, weighted by the backend's
 * weight, until the consumer stops. Rendering, selection, data lookup and extended info all cast
 * an item back to ProtocolNavigationItem. setEverywhereAction has to be called before a search for
 * the toggle to count.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.ide.actions.searcheverywhere.ExtendedInfo
import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereExtendedInfoProvider
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.WeightedSearchEverywhereContributor
import com.intellij.navigation.PsiElementNavigationItem
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Processor
import javax.swing.JLabel
import javax.swing.ListCellRenderer
import javax.swing.SwingConstants

/**
 * Search Everywhere results found by the backend through [session]. The tab's shared toggle
 * action decides whether items outside the project are included.
 */
class ProtocolSearchEverywhereContributor(private val session: GotoPopupSession)
  : WeightedSearchEverywhereContributor<Any>, SearchEverywhereExtendedInfoProvider {
  companion object {
    private const val PSI_ELEMENT = "psi.Element"
  }

  /**
   * Null until setEverywhereAction is called; while null, fetchWeightedElements searches with
   * everywhere off.
   */
  private var everywhereAction: SearchEverywhereToggleAction? = null

  fun setEverywhereAction(action: SearchEverywhereToggleAction) {
    everywhereAction = action
  }

  override fun getSearchProviderId(): String = javaClass.simpleName
  override fun getGroupName(): String = "Backend"
  override fun getSortWeight(): Int = 0

  /**
   * Each value is cast to ProtocolNavigationItem, so this renderer only fits items made by
   * fetchWeightedElements.
   */
  override fun getElementsRenderer(): ListCellRenderer<Any> = ListCellRenderer { _, value, _, _, _ ->
    val item = value as ProtocolNavigationItem
    // Name and location are joined with nothing between them, so any spacing has to be part of the
    // location text already.
    JLabel(item.presentation.presentableText + item.rendererData.location, item.presentation.getIcon(false), SwingConstants.LEADING)
  }

  override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<Any>>) {
    // The toggle's state is read on every fetch, so flipping it takes effect on the next search.
    val names = session.getItemsSync(pattern, everywhereAction?.isEverywhere ?: false, null)
    // One short name can stand for several items, and each becomes its own result, in the order
    // the session returns them.
    for (data in names.flatMap { session.getItemByShortName(it) }.map { it.data }) {
      val file = ProtocolNavigationItem.calculateVirtualFile(data, true, session.project)
      val item = ProtocolSENavigationItem(session.project, session, session.searchPopup, pattern, data, file, ProtocolNavigationItemRendererData(data))
      // A false from the consumer means it wants no more results, so the loop ends there.
      if (!consumer.process(FoundItemDescriptor(item, data.weight))) return
    }
  }

  /** The backend goes to the selected item. */
  override fun processSelectedItem(selected: Any, modifiers: Int, searchText: String): Boolean {
    (selected as ProtocolNavigationItem).navigate(true)
    // After navigating, the selection is always reported as handled.
    return true
  }

  /**
   * Only the key psi.Element gets an answer, which is the item itself; every other key gives null.
   */
  override fun getDataForItem(element: Any, dataId: String): Any? = element.takeIf { dataId == PSI_ELEMENT }

  /**
   * The first function gives the item's file id for the extended info, or null for a non-protocol
   * item; the second gives null for every item.
   */
  override fun createExtendedInfo() = ExtendedInfo({ item ->
    // A mixed tab hands over its navigation wrapper of the item.
    val target = (item as? PsiElementNavigationItem)?.targetElement ?: item
    (target as? ProtocolNavigationItem)?.searchItemData?.fileId
  }, { null })
}
