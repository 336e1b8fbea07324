// Plain stand-in for the IDE platform host: the Search Everywhere parts contributors use (found
// items with their weights, wrappers of PSI results, extended info, the "everywhere" toggle), an
// IDE-side contributor over names the IDE knows, with its toggle action, the contributor factories
// plugin.xml registers, and the popup.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key
import com.intellij.util.Processor
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JLabel
import javax.swing.ListCellRenderer

class FoundItemDescriptor<I>(val item: I, val weight: Int)

class PsiItemWithSimilarity<T>(val value: T)

class PSIPresentationBgRendererWrapper {
  class ItemWithPresentation(val item: Any) {
    val first: Any get() = item
  }

  class PsiItemWithPresentation(val first: Any)
}

class ExtendedInfo(val leftText: (Any) -> String?, val rightAction: (Any) -> AnAction?)

interface SearchEverywhereExtendedInfoProvider {
  fun createExtendedInfo(): ExtendedInfo?
}

interface SearchEverywherePreviewProvider

interface PossibleSlowContributor {
  fun isSlow(): Boolean

  companion object {
    fun checkSlow(contributor: Any): Boolean = contributor is PossibleSlowContributor && contributor.isSlow()
  }
}

interface EssentialContributor {
  fun isEssential(): Boolean

  companion object {
    fun checkEssential(contributor: Any): Boolean = contributor is EssentialContributor && contributor.isEssential()
  }
}

/** Whether a tab searches outside the project too. */
interface SearchEverywhereToggleAction {
  var isEverywhere: Boolean
}

class EverywhereToggleAction : AnAction(), SearchEverywhereToggleAction {
  override var isEverywhere = false

  override fun actionPerformed(e: AnActionEvent) {
    isEverywhere = !isEverywhere
  }
}

/** Gives the names the IDE knows in the project that contain the pattern, each with its weight; records selections. */
class NamesSearchEverywhereContributor(private val project: Project) : WeightedSearchEverywhereContributor<Any> {
  companion object {
    val NAMES = Key<Map<String, Int>>("IdeNames")
  }

  val everywhereAction = EverywhereToggleAction()
  val selected = ArrayList<Any>()

  override fun getSearchProviderId() = "Names"
  override fun getGroupName() = "Names"
  override fun getSortWeight() = 0
  override fun getElementsRenderer() = ListCellRenderer<Any> { _, value, _, _, _ -> JLabel(value.toString()) }
  override fun getActions(onChanged: Runnable): List<AnAction> = listOf(everywhereAction)

  override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<Any>>) {
    for ((name, weight) in project.getUserData(NAMES).orEmpty()) {
      if (name.contains(pattern, ignoreCase = true) && !consumer.process(FoundItemDescriptor(name, weight))) return
    }
  }

  override fun processSelectedItem(selected: Any, modifiers: Int, searchText: String) = this.selected.add(selected)
}

interface SearchEverywhereContributorFactory<I : Any> {
  companion object {
    val EP_NAME = ExtensionPointName<SearchEverywhereContributorFactory<*>>("com.intellij.searchEverywhereContributor")
  }

  fun createContributor(initEvent: AnActionEvent): WeightedSearchEverywhereContributor<I>
}

/**
 * While open it is this client's popup of the project; the registered factories make its
 * contributors when it opens, and their tab actions are taken.
 */
class SearchEverywherePopup(project: Project) : JBPopup {
  @Suppress("DEPRECATION")
  private val popups = project.getUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP)
                       ?: ConcurrentHashMap<ClientId, JBPopup>().also { project.putUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP, it) }

  init {
    popups[ClientId.current] = this
  }

  val contributors = SearchEverywhereContributorFactory.EP_NAME.extensionList.map {
    it.createContributor(AnActionEvent(DataContext { id -> project.takeIf { id == PlatformDataKeys.PROJECT.name } }, Presentation(), "SearchEverywhere"))
      .also { contributor -> contributor.getActions {} }
  }

  /** What each contributor finds for [pattern], up to [limit] items each. */
  fun search(pattern: String, limit: Int): List<Any> = contributors.flatMap { contributor ->
    ArrayList<Any>().also { found -> contributor.fetchWeightedElements(pattern, object : ProgressIndicator {}) { found.add(it.item!!); found.size < limit } }
  }

  override fun dispose() {
    popups.remove(ClientId.current)
  }
}
