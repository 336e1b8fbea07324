/*
 * Merges the results of two Search Everywhere contributors, an IDE one and a protocol one, into a
 * single weighted contributor. fetchWeightedElements queries each contributor in turn and wraps
 * every hit in a MixingSearchItem that records the index of its source. It buffers all hits, sorts
 * them by descending weight, then feeds them to the consumer. Selection, data lookup, priority,
 * extended info and rendering use that index to hand the unwrapped item back to the contributor
 * and renderer that produced it. The lateinit toggle action is set only by getActions, which also
 * passes it on to the protocol contributor.
 */
@file:JvmName("MixingSearchEverywhereContributorKt")

package com.jetbrains.rdclient.gotoType

import com.intellij.ide.actions.searcheverywhere.EssentialContributor
import com.intellij.ide.actions.searcheverywhere.ExtendedInfo
import com.intellij.ide.actions.searcheverywhere.FoundItemDescriptor
import com.intellij.ide.actions.searcheverywhere.PSIPresentationBgRendererWrapper
import com.intellij.ide.actions.searcheverywhere.PossibleSlowContributor
import com.intellij.ide.actions.searcheverywhere.PsiItemWithSimilarity
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereExtendedInfoProvider
import com.intellij.ide.actions.searcheverywhere.SearchEverywherePreviewProvider
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereToggleAction
import com.intellij.ide.actions.searcheverywhere.WeightedSearchEverywhereContributor
import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.PsiElementNavigationItem
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.psi.NavigatablePsiElement
import com.intellij.util.Processor
import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Most identity and grouping settings come from ideaContributor alone, while the capability flags
 * combine both contributors.
 */
class MixingSearchEverywhereContributor(private val ideaContributor: WeightedSearchEverywhereContributor<Any>, private val protocolContributor: ProtocolSearchEverywhereContributor)
  : SearchEverywherePreviewProvider, WeightedSearchEverywhereContributor<MixingSearchEverywhereContributor.MixingSearchItem>, PossibleSlowContributor, EssentialContributor, SearchEverywhereExtendedInfoProvider {
  companion object {
    private val logger = Logger.getInstance(MixingSearchEverywhereContributor::class.java)
    /**
     * These indices must match the positions of the two contributors in `renderers` and
     * `contributors`.
     */
    private const val IDEA_ELEMENT_INDEX = 0
    private const val PROTOCOL_ELEMENT_INDEX = 1
  }

  val renderers = listOf(ideaContributor.elementsRenderer, protocolContributor.elementsRenderer)
  val contributors = listOf(ideaContributor, protocolContributor)
  /**
   * Assigned only inside getActions; reading it before that call throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var everywhereAction : SearchEverywhereToggleAction

  /**
   * Reported as slow if either contributor is slow, since both run inside every fetch.
   */
  override fun isSlow() : Boolean = PossibleSlowContributor.checkSlow(ideaContributor) || PossibleSlowContributor.checkSlow(protocolContributor)
  override fun isEssential() : Boolean = EssentialContributor.checkEssential(ideaContributor) || EssentialContributor.checkEssential(protocolContributor)
  override fun getSearchProviderId(): String = ideaContributor.searchProviderId
  override fun getGroupName(): String = ideaContributor.groupName
  override fun getFullGroupName(): String = ideaContributor.fullGroupName
  override fun getSortWeight(): Int = ideaContributor.sortWeight
  /**
   * Results go to the find tool only when both contributors agree.
   */
  override fun showInFindResults() : Boolean = ideaContributor.showInFindResults() && protocolContributor.showInFindResults()

  /**
   * A new renderer is built on each call; it dispatches per item using the index stored in the
   * item.
   */
  override fun getElementsRenderer(): ListCellRenderer<in MixingSearchItem> {
    return MixingCellRenderer()
  }

  override fun getActions(onChanged: Runnable): MutableList<AnAction> {
    val actions = ideaContributor.getActions(onChanged)
    // single() throws unless the IDE contributor returns exactly one SearchEverywhereToggleAction.
    // That one action is shared with the protocol contributor so both follow the same scope
    // toggle.
    everywhereAction = actions.filterIsInstance<SearchEverywhereToggleAction>().single()
    protocolContributor.setEverywhereAction(everywhereAction)
    return actions
  }

  /**
   * Runs both contributors one after the other on the calling thread. No hit reaches the consumer
   * until both have finished, so results from the two sources can be ranked against each other.
   */
  override fun fetchWeightedElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in FoundItemDescriptor<MixingSearchItem>>) {
    val items = mutableListOf<FoundItemDescriptor<MixingSearchItem>>()
    // The index is stored in each item as its contributor id. It selects both the source
    // contributor and the renderer, so `contributors` and `renderers` must list the contributors in
    // the same order.
    contributors.forEachIndexed { idx, contributor ->
      val curTime = System.currentTimeMillis()
      // The lambda only wraps and buffers. Its result is never false, so the inner contributor is
      // never told to stop early.
      contributor.fetchWeightedElements(pattern, progressIndicator) { item ->
        val originalItem = item.item
        // Protocol items, possibly nested in similarity or presentation wrappers, are adapted to
        // PSI navigation items so the platform can navigate to them. Anything unrecognised is
        // wrapped unchanged.
        val wrapper = when (originalItem) {
          is ProtocolNavigationItem -> MixingSearchItemWithPsi(this, idx, MixingPsiElementNavigationItem(originalItem))
          is PsiItemWithSimilarity<*> -> {
            originalItem.getUnwrappedSimilarity(idx, this)
          }
          is PSIPresentationBgRendererWrapper.ItemWithPresentation -> {
            // Only the inner item is inspected here. Where no protocol target is found, the whole
            // outer presentation wrapper stays the original item, so the renderer can still see
            // it.
            val wrappedItem = originalItem.item
            when (wrappedItem) {
              is ProtocolNavigationItem ->  MixingSearchItemWithPsi(this, idx, MixingPsiElementNavigationItem(wrappedItem))
              is PsiItemWithSimilarity<*> -> {
                val originalTarget = wrappedItem.value
                when (originalTarget) {
                  is ProtocolNavigationItem -> MixingSearchItemWithPsiForUsage(this, idx, wrappedItem, MixingPsiElementNavigationItem(originalTarget))
                  else -> MixingSearchItem(this, idx, originalItem)
                }
              }
              else -> MixingSearchItem(this, idx, originalItem)
            }
          }
          else -> { MixingSearchItem(this, idx, originalItem)}
        }
        // The weight given by the source contributor is kept unchanged, so weights from the two
        // sources are compared directly.
        items.add(FoundItemDescriptor(wrapper, item.weight))
      }
      logger.trace { "Fetching results from $contributor took ${System.currentTimeMillis() - curTime}ms" }
    }

    // Sorts by descending weight; an IDE hit of weight 10 comes before a protocol hit of weight 5.
    // sortBy is stable, so equal weights keep fetch order, with IDE hits first.
    items.sortBy { -it.weight }

    // Stops delivering as soon as the consumer returns false.
    items.forEach { item ->
      if (!consumer.process(item)) return
    }
  }

  /**
   * A PSI target that can be navigated to becomes a PSI-capable item. Any other first element is
   * wrapped bare, dropping the presentation. An unrecognised value keeps the whole similarity
   * wrapper.
   */
  private fun PsiItemWithSimilarity<*>.getUnwrappedSimilarity(idx: Int, parent: MixingSearchEverywhereContributor): MixingSearchItem {
    val innerItem = this.value
    return when (innerItem) {
      is PSIPresentationBgRendererWrapper.PsiItemWithPresentation -> {
        when (val target = innerItem.first) {
          is NavigatablePsiElement -> MixingSearchItemWithPsi(parent, idx, MixingPsiElementNavigationItem(target))
          else -> MixingSearchItem(parent, idx, innerItem.first)
        }
      }
      else -> {
        MixingSearchItem(parent, idx, this)
      }
    }
  }

  /**
   * Routes the selection to the contributor that found the item. A MixingPsiElementNavigationItem
   * is unwrapped to its target element so the contributor gets back the object it emitted.
   */
  override fun processSelectedItem(selected: MixingSearchItem, modifiers: Int, searchText: String): Boolean {
    return (selected.sourceContributor as WeightedSearchEverywhereContributor<Any>).processSelectedItem(if (selected.originalItem is MixingPsiElementNavigationItem) selected.originalItem.targetElement else selected.originalItem, modifiers, searchText)
  }

  override fun getDataForItem(element: MixingSearchItem, dataId: String): Any? {
    val contributor = element.sourceContributor as WeightedSearchEverywhereContributor<Any>
    return contributor.getDataForItem(if (element.originalItem is MixingPsiElementNavigationItem) element.originalItem.targetElement else element.originalItem, dataId)
  }

  override fun isShownInSeparateTab() = ideaContributor.isShownInSeparateTab

  @Deprecated("Deprecated in Java")
  @Suppress("DEPRECATION")
  override fun getElementPriority(element: MixingSearchItem, searchPattern: String): Int {
    // Delegates the deprecated priority call through the same source routing and unwrapping as
    // selection.
    val contributor = element.sourceContributor as WeightedSearchEverywhereContributor<Any>
    return contributor.getElementPriority(if (element.originalItem is MixingPsiElementNavigationItem) element.originalItem.targetElement else element.originalItem, searchPattern)
  }

  /**
   * Dumb-aware if either contributor is, so the merged tab stays available while indexing whenever
   * one source can run.
   */
  override fun isDumbAware() = ideaContributor.isDumbAware || protocolContributor.isDumbAware

  /**
   * The protocol contributor always supplies extended info.
   */
  override fun createExtendedInfo(): ExtendedInfo {
    val ideaInfo = (ideaContributor as? SearchEverywhereExtendedInfoProvider)?.createExtendedInfo()
    // The idea contributor may provide no extended info, leaving `ideaInfo` null.
    val protocolInfo = protocolContributor.createExtendedInfo()
    // The lambdas decide per item at call time which contributor's info to use, because one list
    // mixes items from both sources.
    return ExtendedInfo({ extendedInfoLeftSwitch(protocolInfo, ideaInfo, it) }, { extendedInfoRightActionSwitch(protocolInfo, ideaInfo, it) })
  }

  /**
   * An item that is not a MixingSearchItem, or comes from the IDE contributor, gets the IDE left
   * text; null if that contributor has no extended info.
   */
  private fun extendedInfoLeftSwitch(protocolInfo: ExtendedInfo?, ideaInfo: ExtendedInfo?, item: Any) : String? {
    val wrapped = unwrapMixingItem(item)
    return if ((item as? MixingSearchItem)?.sourceContributor is ProtocolSearchEverywhereContributor) {
      protocolInfo?.leftText?.invoke(wrapped)
    } else ideaInfo?.leftText?.invoke(wrapped)
  }

  /**
   * Same routing as the left text, applied to the right-hand action.
   */
  private fun extendedInfoRightActionSwitch(protocolInfo: ExtendedInfo?, ideaInfo: ExtendedInfo?, item: Any) : AnAction? {
    val wrapped = unwrapMixingItem(item)
    return if ((item as? MixingSearchItem)?.sourceContributor is ProtocolSearchEverywhereContributor) {
      protocolInfo?.rightAction?.invoke(wrapped)
    } else {
      ideaInfo?.rightAction?.invoke(wrapped)
    }
  }

  /**
   * Equality and hash depend only on the concrete class and originalItem. The same original item
   * reported twice therefore compares equal even if contributorId differs.
   */
  open class MixingSearchItem(val parent: MixingSearchEverywhereContributor, private val contributorId: Int, val originalItem: Any) {
    val sourceContributor: WeightedSearchEverywhereContributor<*>
      get() = parent.contributors[contributorId]
    val renderer: ListCellRenderer<*>
      get() = parent.renderers[contributorId]

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // Comparing exact classes keeps a base item and a PSI subclass item for the same original
      // from being equal.
      if (javaClass != other?.javaClass) return false

      other as MixingSearchItem

      return originalItem == other.originalItem
    }

    override fun hashCode(): Int {
      return originalItem.hashCode()
    }
  }

  /**
   * Delegation lets platform code treat the wrapper itself as a PsiElementNavigationItem pointing
   * at the wrapped target.
   */
  class MixingSearchItemWithPsi(parent: MixingSearchEverywhereContributor, contributorId: Int, originalPsiItem: PsiElementNavigationItem) : MixingSearchItem(parent, contributorId, originalPsiItem), PsiElementNavigationItem by originalPsiItem
  /**
   * originalItem and the delegated navigation target are separate here: the first goes back to the
   * contributor, the second drives navigation.
   */
  class MixingSearchItemWithPsiForUsage(parent: MixingSearchEverywhereContributor, contributorId: Int, originalItem: Any, originalPsiItem: PsiElementNavigationItem)
    : MixingSearchItem(parent, contributorId, originalItem), PsiElementNavigationItem by originalPsiItem
  /**
   * Adapts a NavigatablePsiElement to PsiElementNavigationItem; name and presentation are read
   * from the element on each call.
   */
  class MixingPsiElementNavigationItem(val navItem: NavigatablePsiElement) : PsiElementNavigationItem {
    override fun getTargetElement(): NavigatablePsiElement = navItem
    override fun getName(): String? = navItem.name
    override fun getPresentation(): ItemPresentation? = navItem.presentation
  }

  class MixingCellRenderer : ListCellRenderer<MixingSearchItem> {
    override fun getListCellRendererComponent(list: JList<out MixingSearchItem>?, value: MixingSearchItem, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
      val commonPresentation = value.originalItem
      // Non-null only when a ProtocolNavigationItem is found inside the known wrappers.
      val unwrappedItem = getWrappedPresentationItem(commonPresentation)

      // Protocol items are drawn by the protocol renderer, everything else by the renderer of its source contributor
      return if (unwrappedItem != null) {
        (value.parent.renderers[PROTOCOL_ELEMENT_INDEX] as ListCellRenderer<Any>).getListCellRendererComponent(list, unwrappedItem, index, isSelected, cellHasFocus)
      }
      else
      {
        (value.renderer as ListCellRenderer<Any>).getListCellRendererComponent(
          list, (commonPresentation as? MixingPsiElementNavigationItem)?.targetElement ?: commonPresentation, index, isSelected, cellHasFocus)
      }
    }

    /**
     * Looks through at most one presentation wrapper and one similarity wrapper, or a
     * MixingPsiElementNavigationItem, for a protocol item. Any other shape yields null.
     */
    private fun getWrappedPresentationItem(commonPresentation: Any): ProtocolNavigationItem? =
      when {
        commonPresentation is PSIPresentationBgRendererWrapper.ItemWithPresentation
          -> {
            // Only a similarity wrapper as first element is examined; a protocol item placed there
            // directly is not detected.
            val origin = commonPresentation.first
            when {
              origin is PsiItemWithSimilarity<*> -> {
                val unwrappedItem = origin.value
                if (unwrappedItem is ProtocolNavigationItem) unwrappedItem else null
              }
              else -> null
            }
          }
        commonPresentation is PsiItemWithSimilarity<*> -> {
          val unwrappedItem = commonPresentation.value
          if (unwrappedItem is ProtocolNavigationItem) unwrappedItem else null
        }
        // Items built from protocol results in fetchWeightedElements land here, since their
        // navItem is the ProtocolNavigationItem itself.
        commonPresentation is MixingPsiElementNavigationItem -> {
          val navItem = commonPresentation.navItem
          if (navItem is ProtocolNavigationItem) navItem else null
        }
        else -> null
      }
  }
}

/**
 * Removes only the outer MixingSearchItem layer. The result may still be a
 * MixingPsiElementNavigationItem or a platform wrapper, and any other input is returned unchanged.
 */
fun unwrapMixingItem(entry: Any): Any {
  if (entry is MixingSearchEverywhereContributor.MixingSearchItem) {
    return entry.originalItem
  }

  return entry
}
