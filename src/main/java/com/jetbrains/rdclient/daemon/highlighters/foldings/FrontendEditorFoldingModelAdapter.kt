/*
 * Mirrors backend folding highlighters into fold regions of one editor's folding model, reusing or
 * replacing regions that are already there. Markup listener callbacks drive it. The first bulk add
 * that carries backend foldings runs initFoldings, which drops auto-created zombie regions, merges
 * each highlighter with a region at its range and removes leftover non-frontend regions. Later
 * adds go through addFoldings, removals through beforeBulkRemove and changes through afterUpdated,
 * and each of these finds this editor's region in FoldingInfo.regions. While the editor is flagged
 * as reloading, expand states seen at removal are recorded and reapplied by the next addFoldings.
 */
package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.codeInsight.folding.impl.CodeFoldingManagerImpl
import com.intellij.codeInsight.folding.impl.EditorFoldingInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingGroup
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.FoldingKeys
import com.intellij.openapi.editor.impl.FoldingModelImpl
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.JBColor
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.util.isBackendFolding

/**
 * isExpandedCallbackFactory is invoked each time a settings-based expand callback is built, so it
 * supplies the default expand state for a FoldingInfo at that moment.
 */
open class FrontendEditorFoldingModelAdapter(val editor: Editor,
                                             val isExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
) : FrontendMarkupAdapterListener {
  /**
   * When true, afterUpdated resets a region to the state given by collapsedByDefault. When false,
   * a recreated region keeps its previous expand state.
   */
  protected open val applyIsExpandedUpdatesFromBackend = true
  private val uiRegionDebugging = Registry.`is`("rdclient.fold.debug.ui.enabled", false)
  /**
   * One FoldingGroup per backend group id, filled by createFoldRegion and canBeReused;
   * beforeBulkRemove drops an entry when the last region of that group goes away.
   */
  protected val groups = mutableMapOf<Long, FoldingGroup>()
  protected val foldingModel = editor.foldingModel as FoldingModelImpl
  private val foldingManager = lazy { CodeFoldingManager.getInstance(editor.project) as CodeFoldingManagerImpl }
  private val frontendEditorFoldingInfo = EditorFoldingInfo.get(editor)
  /**
   * Keyed by offsets, attribute id and placeholder; filled only in reload state by
   * beforeBulkRemove, read by getIsExpandedCallback and emptied by clearReloadingState.
   */
  private val foldingRestoreRecords = mutableMapOf<FoldingRestoreRecord, Boolean>()
  /**
   * Set once under lock after the first initFoldings, even if that call threw, so later adds go
   * through addFoldings instead.
   */
  private var _initialized: Boolean = false
  private val lock = Any()

  companion object{
    // Flag stored on the editor itself; setReloadingState raises it and the next addFoldings
    // clears it.
    private val RESTORE_FOLDING_STATE = Key.create<Boolean>("RESTORE_FOLDING_STATE")
    @JvmStatic
    protected val logger: Logger = logger<FrontendEditorFoldingModelAdapter>()

    // Debug attributes for traceRange: red for regions newly created from the backend, green for
    // reused regions, blue for regions recreated in place of a frontend one, cyan for expand
    // states decided on the frontend.
    val redFromBackend = TextAttributes()
    val greenMergedWithExisting = TextAttributes()
    val blueMergedWithCreatedByFrontend = TextAttributes()
    val cyanExoticStateFromFrontend = TextAttributes()


    fun setReloadingState(editor: Editor) {
      RESTORE_FOLDING_STATE.set(editor, true)
    }

    init {
      redFromBackend.withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.RED)
      greenMergedWithExisting.withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.GREEN)
      blueMergedWithCreatedByFrontend.withAdditionalEffect(EffectType.ROUNDED_BOX, JBColor.BLUE)
      cyanExoticStateFromFrontend.withAdditionalEffect(EffectType.WAVE_UNDERSCORE, JBColor.CYAN)
    }
  }

  /**
   * The key yields null when unset, hence the comparison with true.
   */
  private fun isReloadingState() = RESTORE_FOLDING_STATE.get(editor) == true

  private fun clearReloadingState() {
    RESTORE_FOLDING_STATE.set(editor, null)
    foldingRestoreRecords.clear()
  }

  /**
   * A true value is returned without locking; otherwise the read is taken under lock, so a caller
   * blocks while initFoldings holds it.
   */
  fun isInitialized(): Boolean {
    if (_initialized) return true

    synchronized(lock) {
      return _initialized
    }
  }

  final override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    ignoreOnReentrancy(foldingStateChangeFromBackend) {
      doAfterBulkAdd(highlighters)
    }
  }

  private fun traceRange(start: Int, end: Int, attr: TextAttributes) {
    // some color to indicate ranges
    if (uiRegionDebugging) {
      // Layer 6000 with EXACT_RANGE so the debug box covers exactly the folded offsets.
      editor.markupModel.addRangeHighlighter(start, end, 6000, attr, HighlighterTargetArea.EXACT_RANGE)
    }
  }

  private fun doAfterBulkAdd(highlighters: List<RangeHighlighterEx>) {
    // Batches without any backend folding leave the folding model untouched.
    if (highlighters.none { it.isBackendFolding }) return
    foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
      if (logger.isTraceEnabled) {
        logger.trace("doAfterBulkAdd (runBatchFoldingOperation): allHighlighters=${highlighters.size}, foldings=${highlighters.filter { it.isBackendFolding }.size}")
      }
      if (_initialized) {
        // addFoldings receives the whole batch and skips highlighters without folding info itself.
        addFoldings(highlighters)
      }
      else {
        val newHighlighters = highlighters.filter { it.isBackendFolding }
        if (newHighlighters.isEmpty()) return@runBatchFoldingOperationDoNotCollapseCaret
        synchronized(lock) {
          try {
            // The editor is flagged with CodeFoldingManagerImpl before the first fill.
            CodeFoldingManagerImpl.markAsAsyncFoldingUpdater(editor)
            initFoldings(newHighlighters)
          }
          finally {
            _initialized = true
          }
        }
      }
    }
  }

  /**
   * Reapplies settings-based expand states. Each highlighter must carry folding info with a region
   * for this editor; otherwise the !! or first() throws.
   */
  fun updateCollapsedStates(highlighters: List<RangeHighlighter>) {
    val isExpandedCallback = getIsExpandedCallback(true)

    foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
      highlighters.forEach { h ->
        val info = h.getFoldingInfo()!!
        val region = info.regions.first { it.editor==editor }
        region.isExpanded = isExpandedCallback(h.startOffset, h.endOffset, info)
      }
    }
  }


  protected open fun isUserFoldRegionsSupported() = false
  protected open fun removeZombieRegions(): Map<TextRange, Boolean> {
    val result = mutableMapOf<TextRange, Boolean>()

    val zombies = mutableListOf<FoldRegion>()
    // compareAndSet resets the model's flag, so the scan runs once per raise; with the flag down
    // nothing is removed and the map is empty.
    if (foldingModel.isAutoCreatedZombieRaised.compareAndSet(true, false)) {
      foldingModel.allFoldRegions.forEach { region ->
        if (region.isRegionBackendZombie()) {
          zombies.add(region)
          // Zombie expand states are returned by range so initFoldings can give new regions at the
          // same range the old state.
          result[region.textRange] = region.isExpanded
        }
      }
    }
    // Removal happens after the scan so allFoldRegions is not changed while being iterated.
    zombies.forEach(foldingModel::removeFoldRegion)

    return result
  }

  /**
   * A region counts as a backend zombie only when it carries both keys.
   */
  private fun FoldRegion.isRegionBackendZombie() =
    getUserData(FoldingKeys.ZOMBIE_REGION_KEY) != null && getUserData(FoldingKeys.AUTO_CREATED_ZOMBIE) != null

  protected open fun getExistingFoldRegionsForMerge(): MutableList<FoldRegion> {
    // Mutable so initFoldings can strike out regions matched by a highlighter.
    return foldingModel.allFoldRegions.filter { !it.isRegionBackendZombie() }.toMutableList()
  }

  protected open fun getExistingFoldRegionsAtRange(start: Int,
                                                   end: Int,
                                                   foldingInfo: FoldingInfo): List<FoldRegion> {
    // At most one region, the one at exactly these offsets, and never a zombie.
    val foldRegion = foldingModel.getFoldRegion(start, end)?.takeUnless { it.isRegionBackendZombie() } ?: return emptyList()
    return listOf(foldRegion)
  }

  // region reuse optimization
  private fun mergeExistingFoldingRegion(existingFoldRegion: FoldRegion, foldingInfo: FoldingInfo, mergeResult: Ref<Triple<FoldRegion, Boolean, Boolean>>) {
    // Only the first reusable region fills mergeResult; every other region passed in is removed
    // from the model. A reusable region bound to a frontend PSI element is recorded with
    // third=false and also removed, so the caller recreates it at its offsets with its expand
    // state. A region reused as is returns before removal.
    var canReuseExistingFoldRegionAsIs = true
    val isExpanded = existingFoldRegion.isExpanded

    // a region bound to a frontend PSI element is detached from it and can't be reused as is
    if (frontendEditorFoldingInfo.getPsiElement(existingFoldRegion) != null) {
      frontendEditorFoldingInfo.removeRegion(existingFoldRegion)
      canReuseExistingFoldRegionAsIs = false
    }

    if (mergeResult.isNull && canBeReused(existingFoldRegion, foldingInfo)) {
      if (canReuseExistingFoldRegionAsIs) {
        // A zombie mark counts as backend-created, so the region keeps the auto-created marker.
        copyMarkersToRegion(foldingInfo, existingFoldRegion, existingFoldRegion.getUserData(FoldingKeys.AUTO_CREATED_ZOMBIE) != null)
        foldingManager.value.markUpdated(existingFoldRegion)
        mergeResult.set(Triple(existingFoldRegion, isExpanded, true))
        return
      }
      mergeResult.set(Triple(existingFoldRegion, isExpanded, false))
    }
    foldingModel.removeFoldRegion(existingFoldRegion)
  }

  protected open fun addFoldings(highlighters: Collection<RangeHighlighter>) {
    try {
      // Cached expand states from CodeFoldingManagerImpl take precedence over the callback.
      val expandedCacheMap = CodeFoldingManagerImpl.getAsyncExpandStatusMap(editor) ?: emptyMap()
      // Outside reload state this callback always answers expanded. In reload state it answers
      // with restore records, falling back to settings.
      val isExpandedCallback = getIsExpandedCallback(false)

      highlighters.forEach inner@{ h ->
        val foldingInfo = h.getFoldingInfo() ?: return@inner
        if (isCustomFoldRegion(h, foldingInfo)) return@inner
        // For example, a cache entry (10,50)->false makes the region collapsed whatever the
        // callback says.
        val defaultExpansion = (expandedCacheMap[h.textRange] ?: isExpandedCallback(h.startOffset, h.endOffset, foldingInfo))
        // Later adds pass no zombie map and no caret-based mandatory expansion.
        mergeRangeHighlighterWithExistingFoldRegions(h.startOffset, h.endOffset, foldingInfo,
                                                     defaultExpansion, false,
                                                     getExistingFoldRegionsAtRange(h.startOffset, h.endOffset, foldingInfo),
                                                     mapOf())
        if (uiRegionDebugging && expandedCacheMap.contains(h.textRange)) {
          // the expand state was taken from the frontend cache, not from the backend
          traceRange(h.startOffset, h.endOffset, cyanExoticStateFromFrontend)
        }
      }
    }
    finally {
      // Runs even when merging throws, so stale restore records never leak into a later add.
      clearReloadingState()
      // drop the cached expand states once they have been applied
      CodeFoldingManagerImpl.setAsyncExpandStatusMap(editor, null)
    }
  }

  /**
   * Let subclasses to manage its own fold regions.
   * The implementation should return true if the given [rangeHighlighter] is presented in the UI by a custom fold region
   * and the adapter should skip the given [rangeHighlighter]
   */
  protected open fun isCustomFoldRegion(rangeHighlighter: RangeHighlighter, foldingInfo: FoldingInfo): Boolean = false

  protected open fun initFoldings(highlighters: List<RangeHighlighter>) {
    // Initial fill uses settings defaults, and a caret inside a range forces it expanded.
    val isExpandedCallback = getIsExpandedCallback(true)

    // Zombies are removed first; their expand states then seed new regions created at the same
    // ranges.
    val zombieRegions = removeZombieRegions()

    // regions not matched by any highlighter are removed below unless they belong to the frontend
    val allExistingFoldRegions = getExistingFoldRegionsForMerge()

    highlighters.forEach inner@{ h ->
      val foldingInfo = h.getFoldingInfo() ?: return@inner
      val existingFoldRegionsAtRange = getExistingFoldRegionsAtRange(h.startOffset, h.endOffset, foldingInfo)
      // Regions matched here are not cleaned up by the loop below.
      allExistingFoldRegions.removeAll(existingFoldRegionsAtRange)
      mergeRangeHighlighterWithExistingFoldRegions(h.startOffset, h.endOffset, foldingInfo,
                                                   isExpandedCallback(h.startOffset, h.endOffset, foldingInfo), isMandatoryExpanded(h.startOffset, h.endOffset),
                                                   existingFoldRegionsAtRange, zombieRegions)
    }

    // A subclass that supports user fold regions keeps every unmatched region.
    val cleanUserFoldRegion = !isUserFoldRegionsSupported()
    allExistingFoldRegions.forEach { foldRegionNotMergedWithHighlighters ->
      if (!foldRegionNotMergedWithHighlighters.isFrontendFoldRegion() && cleanUserFoldRegion) {
        foldingModel.removeFoldRegion(foldRegionNotMergedWithHighlighters)
      }
    }
  }

  private fun FoldRegion.isFrontendFoldRegion(): Boolean {
    // Regions bound to a frontend PSI element or marked immutable belong to the frontend and
    // survive initFoldings.
    return frontendEditorFoldingInfo.getPsiElement(this) != null || (getUserData(CustomFoldRegion.IMMUTABLE_FOLD_REGION) == true)
  }

  private fun getIsExpandedCallback(foldingInitializationForOpenedEditor: Boolean): (Int, Int, FoldingInfo) -> Boolean {
    if (foldingInitializationForOpenedEditor) {
      val isExpandStateFromSettingsCallback = isExpandedCallbackFactory()
      return { _, _, foldingInfo ->
        isExpandStateFromSettingsCallback(foldingInfo)
      }
    }

    // Reload: a recorded state for the same offsets, attribute id and placeholder wins; otherwise
    // the settings default applies.
    if (isReloadingState()) {
      val isExpandStateFromSettingsCallback = isExpandedCallbackFactory()
      return { start, end, foldingInfo ->
        traceRange(start, end, cyanExoticStateFromFrontend)
        foldingRestoreRecords[FoldingRestoreRecord(start, end, foldingInfo.attributeId, foldingInfo.placeholderText)]
        ?: isExpandStateFromSettingsCallback(foldingInfo)
      }
    }

    // Default for later adds: expanded.
    return { _, _, _ -> true }
  }

  /**
   * Lookup by exact range only; shifted offsets miss.
   */
  private fun Map<TextRange, Boolean>.getExpand(startOffset: Int, endOffset: Int) = this[TextRange(startOffset, endOffset)]

  private fun mergeRangeHighlighterWithExistingFoldRegions(startOffset: Int,
                                                           endOffset: Int,
                                                           foldingInfo: FoldingInfo,
                                                           defaultExpansion: Boolean,
                                                           mandatoryExpansion: Boolean,
                                                           existingFoldRegionsAtRange: List<FoldRegion>,
                                                           zombieToExpandMap: Map<TextRange, Boolean>) {

    // Stays null unless some existing region passed canBeReused.
    val mergeFoldRegionResult = Ref.create<Triple<FoldRegion, Boolean, Boolean>>() // first = region, second = isExpanded, third = reusable as is

    existingFoldRegionsAtRange.forEach { existingFoldRegion ->
      mergeExistingFoldingRegion(existingFoldRegion, foldingInfo, mergeFoldRegionResult)
    }

    val foldRegion: FoldRegion?
    if (mergeFoldRegionResult.isNull) {
      // A zombie state wins over the default. Example: a zombie at (5,40) was collapsed and the
      // caret sits at 12; the region is created collapsed, then the mandatory step below expands
      // it.
      val expandStatus = zombieToExpandMap.getExpand(startOffset, endOffset) ?: (defaultExpansion || mandatoryExpansion)
      traceRange(startOffset, endOffset, redFromBackend)
      // isFromBackend=true makes copyMarkersToRegion mark the region auto-created.
      foldRegion = createNewRegionOrIgnore(startOffset, endOffset, foldingInfo, expandStatus, true)
    }
    else {
      // FoldRegion markers are to be merged (copied to the existing FoldRegion).
      val existingFoldRegion = mergeFoldRegionResult.get().first
      val isExpanded = mergeFoldRegionResult.get().second
      val canReuseExistingFoldRegionAsIs = mergeFoldRegionResult.get().third

      if (canReuseExistingFoldRegionAsIs) {
        traceRange(existingFoldRegion.startOffset, existingFoldRegion.endOffset, greenMergedWithExisting)
        foldRegion = existingFoldRegion
      }
      else {
        traceRange(existingFoldRegion.startOffset, existingFoldRegion.endOffset, blueMergedWithCreatedByFrontend)
        // need to create a new fold region
        foldRegion = createNewRegionOrIgnore(existingFoldRegion.startOffset, existingFoldRegion.endOffset, foldingInfo,
                                             isExpanded || mandatoryExpansion, false)
      }
    }

    // Null means the model refused the range; such a highlighter then has no region for this
    // editor.
    if (foldRegion != null) {
      if (mandatoryExpansion && !foldRegion.isExpanded) {
        traceRange(startOffset, endOffset, cyanExoticStateFromFrontend)
        foldRegion.isExpanded = true
      }
      // Registering the region lets beforeBulkRemove and afterUpdated find it later.
      foldingInfo.regions.add(foldRegion)
    }
  }

  /**
   * True when some caret lies strictly after the first offset and before the end. For (10,20),
   * offsets 11 to 19 qualify, 10 and 20 do not, and offset 0 never does.
   */
  private fun isMandatoryExpanded(startOffset: Int, endOffset: Int): Boolean = editor.caretModel.allCarets.any {
    val offset = it.offset
    offset != 0 && startOffset + 1 <= offset && offset < endOffset
  }
  // endregion

  override fun beforeBulkRemove(highlighters: List<RangeHighlighterEx>) {
    if (highlighters.none { it.isBackendFolding }) return
    foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
      if (logger.isTraceEnabled) {
        logger.trace("beforeBulkRemove (runBatchFoldingOperation): allHighlighters=${highlighters.size}, foldings=${highlighters.filter { it.isBackendFolding }.size}")
      }
      // Restore records are collected only while the editor is flagged as reloading.
      val collectRecordsForRestore = isReloadingState()
      highlighters.forEach { h ->
        val foldingInfo = h.getFoldingInfo() ?: return@forEach
        val foldRegions = foldingInfo.regions
        foldRegions.firstOrNull { it.editor == editor }?.also { region ->
          foldRegions.remove(region)
          // Invalid regions are only dropped from the list.
          if (region.isValid) {
            // Records only states that differ from the default. Example: collapsedByDefault=true
            // with the region expanded stores true for that key.
            if (collectRecordsForRestore && region.isExpanded == foldingInfo.collapsedByDefault)
              foldingRestoreRecords[FoldingRestoreRecord(h.startOffset, h.endOffset, foldingInfo.attributeId, foldingInfo.placeholderText)] = region.isExpanded

            val group = region.group
            // Forgets the group when this is its last region, so canBeReused will not match a
            // stale group later.
            if (group != null && foldingModel.getGroupedRegions(group).size == 1) groups.remove(foldingInfo.groupId)
            foldingModel.removeFoldRegion(region)
          }
        }
      }
    }
  }

  final override fun afterUpdated(highlighter: RangeHighlighterEx) {
    ignoreOnReentrancy(foldingStateChangeFromBackend) {
      doAfterUpdated(highlighter)
    }
  }

  private fun doAfterUpdated(highlighter: RangeHighlighterEx) {
    val foldingInfo = highlighter.getFoldingInfo() ?: return
    val foldRegions = foldingInfo.regions
    val oldRegion = foldRegions.firstOrNull { it.editor == editor } ?: return

    // Compatible region: only the expand state may need adjusting, with no recreation.
    if (canBeReused(oldRegion, foldingInfo)) {
      // isExpanded equal to collapsedByDefault means the state is opposite to the default.
      // Example: collapsedByDefault=false and the region is collapsed, so it is expanded.
      if (applyIsExpandedUpdatesFromBackend && oldRegion.isExpanded == foldingInfo.collapsedByDefault) {
        foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
          oldRegion.isExpanded = !foldingInfo.collapsedByDefault
        }
      }
      return
    }

    foldingModel.runBatchFoldingOperationDoNotCollapseCaret {
      if (logger.isTraceEnabled) {
        logger.trace("doAfterUpdated (runBatchFoldingOperation): a single folding")
      }

      // Read before removal so the state can carry over when backend updates are not applied.
      val oldIsExpanded = oldRegion.isExpanded
      foldRegions.remove(oldRegion)
      foldingModel.removeFoldRegion(oldRegion)
      // The old region's auto-created mark is passed on as isFromBackend.
      createNewRegionOrIgnore(highlighter.startOffset,
                              highlighter.endOffset,
                              foldingInfo,
                              if (applyIsExpandedUpdatesFromBackend) !foldingInfo.collapsedByDefault else oldIsExpanded,
                              CodeFoldingManagerImpl.isAutoCreated(oldRegion))?.also {
        foldRegions.add(it)
      }
    }
  }

  protected open fun canBeReused(oldRegion: FoldRegion, foldingInfo: FoldingInfo): Boolean {
    // A different placeholder always forces recreation.
    if (oldRegion.placeholderText != foldingInfo.placeholderText) return false

    val group = oldRegion.group
    val groupId = foldingInfo.groupId
    // With both sides grouped, the first group seen for an id becomes its group. Example: the
    // region is in G1, the info has id 7 and groups lacks 7, so 7 maps to G1 and the region is
    // reusable; if 7 already maps to G2, it is not. neverExpands is not compared on this path.
    if (group != null && groupId != null) {
      val commonGroup = groups.getOrPut(groupId) { group }
      return group == commonGroup
    }

    if (oldRegion.shouldNeverExpand() != foldingInfo.neverExpands) return false

    // Ungrouped on both sides is reusable; a group on one side only is not.
    return group == null && groupId == null
  }

  protected open fun createNewRegionOrIgnore(start: Int, end: Int, foldingInfo: FoldingInfo, isExpanded: Boolean, isFromBackend: Boolean): FoldRegion? {
    val newRegion = createFoldRegion(start, end, foldingInfo, isFromBackend)
    if (newRegion == null) {
      // Returns null, so the caller does not register a region.
      logger.warn("Unable to insert ($start, $end) in the folding tree. Maybe the duplicate range already/still exist.")
      return null
    }

    // A neverExpands folding is always created collapsed.
    newRegion.isExpanded = isExpanded && !foldingInfo.neverExpands
    return newRegion
  }

  protected open fun createFoldRegion(start: Int, end: Int, info: FoldingInfo, isBackendCreated: Boolean): FoldRegion? {
    // The group is created on first use of an id and named after it.
    val group = info.groupId?.let { groups.getOrPut(it) { FoldingGroup.newGroup(it.toString()) } }
    val region = foldingModel.createFoldRegion(start, end, info.placeholderText, group, info.neverExpands)
    if (region != null) copyMarkersToRegion(info, region, isBackendCreated)
    return region
  }

  private fun copyMarkersToRegion(foldingInfo: FoldingInfo, existingRegion: FoldRegion, isBackendCreated: Boolean = true) {
    if (foldingInfo.isDocComment) markAsDocComment(existingRegion)
    if (foldingInfo.isDefinition) markAsDefinition(existingRegion)
    if (foldingInfo.isCodeBlock) markAsCodeBlock(existingRegion)
    foldingManager.value.setCollapsedByDefault(existingRegion, foldingInfo.collapsedByDefault)
    // The auto-created mark is kept once set and added for backend-created regions.
    if (isBackendCreated || CodeFoldingManagerImpl.isAutoCreated(existingRegion))
      CodeFoldingManagerImpl.markAsAutoCreated(existingRegion)
  }
}
