// Plain stand-in for the IDE platform host: the Search Everywhere parts contributors use (found
// items with their weights, wrappers of PSI results, extended info, the "everywhere" toggle), and
// an IDE-side contributor over names the IDE knows, with its toggle action.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.Processor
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

/** Gives the known names that contain the pattern, each with its weight; records selections. */
class NamesSearchEverywhereContributor(private val weights: Map<String, Int>) : WeightedSearchEverywhereContributor<Any> {
  val everywhereAction = EverywhereToggleAction()
  val selected = ArrayList<Any>()

  override fun getSearchProviderId() = "Names"
  override fun getGroupName() = "Names"
  override fun getSortWeight() = 0
  override fun getElementsRenderer() = ListCellRenderer<Any> { _, value, _, _, _ -> JLabel(value.toString()) }
  override fun getActions(onChanged: Runnable): List<AnAction> = listOf(everywhereAction)

  override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<Any>>) {
    for ((name, weight) in weights) {
      if (name.contains(pattern, ignoreCase = true) && !consumer.process(FoundItemDescriptor(name, weight))) return
    }
  }

  override fun processSelectedItem(selected: Any, modifiers: Int, searchText: String) = this.selected.add(selected)
}
