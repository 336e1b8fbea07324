// Plain stand-in for the IDE platform host: the code folding manager, keeping its marks in the
// user data of regions and editors, and an editor's regions that stand for PSI elements.
package com.intellij.codeInsight.folding.impl

import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class CodeFoldingManagerImpl : CodeFoldingManager() {
  companion object {
    private val UPDATED = Key.create<Boolean>("UPDATED")
    private val COLLAPSED_BY_DEFAULT = Key.create<Boolean>("COLLAPSED_BY_DEFAULT")
    private val AUTO_CREATED = Key.create<Boolean>("AUTO_CREATED")
    private val ASYNC_FOLDING_UPDATER = Key.create<Boolean>("ASYNC_FOLDING_UPDATER")
    private val ASYNC_EXPAND_STATUS = Key.create<Map<TextRange, Boolean>>("ASYNC_EXPAND_STATUS")

    @JvmStatic
    fun markAsAsyncFoldingUpdater(editor: Editor) = editor.putUserData(ASYNC_FOLDING_UPDATER, true)

    @JvmStatic
    fun getAsyncExpandStatusMap(editor: Editor): Map<TextRange, Boolean>? = editor.getUserData(ASYNC_EXPAND_STATUS)

    @JvmStatic
    fun setAsyncExpandStatusMap(editor: Editor, map: Map<TextRange, Boolean>?) = editor.putUserData(ASYNC_EXPAND_STATUS, map)

    @JvmStatic
    fun isAutoCreated(region: FoldRegion) = region.getUserData(AUTO_CREATED) == true

    @JvmStatic
    fun markAsAutoCreated(region: FoldRegion) = region.putUserData(AUTO_CREATED, true)
  }

  fun markUpdated(region: FoldRegion) = region.putUserData(UPDATED, true)

  fun setCollapsedByDefault(region: FoldRegion, collapsedByDefault: Boolean) = region.putUserData(COLLAPSED_BY_DEFAULT, collapsedByDefault)
}

class EditorFoldingInfo private constructor() {
  companion object {
    private val KEY = Key.create<EditorFoldingInfo>("EditorFoldingInfo")

    @JvmStatic
    fun get(editor: Editor): EditorFoldingInfo = editor.getUserData(KEY) ?: EditorFoldingInfo().also { editor.putUserData(KEY, it) }
  }

  /**
   * No member of this stub adds to this map, so getPsiElement always gives null here, unlike the
   * platform's EditorFoldingInfo, which records the element of each region it builds.
   */
  private val psiElements = HashMap<FoldRegion, PsiElement>()

  fun getPsiElement(region: FoldRegion): PsiElement? = psiElements[region]

  fun removeRegion(region: FoldRegion) {
    psiElements.remove(region)
  }
}
