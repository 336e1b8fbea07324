/*
 * Wraps one backend search result as a read-only fake PSI element, so IntelliJ popups can list,
 * compare and navigate it like a source element. Offsets and ranges come from the result's
 * nameRangeForCodePreview, and its name and text both come from getProtocolNavigationName.
 * Navigating does not open anything locally; it fires the popup's itemExecutedSignal with the
 * result data. The containing file is an optional VirtualFile that calculateVirtualFile resolves
 * through GotoHost, and it is turned into a PsiFile under a read lock.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ItemPresentation
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.FakePsiElement
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.ui.splitByGrayColor
import com.jetbrains.rd.ui.icons.fromModel

import javax.swing.Icon

open class ProtocolNavigationItem(val searchItemData: SearchItemData,
                             val searchPopup: SearchPopup,
                             val myProject: Project,
                             val gotoHostPopup: GotoPopupSession,
                             private val containingVirtualFile: VirtualFile?,
                             val rendererData : ProtocolNavigationItemRendererData,
                             open val pattern: String? = null)
    : FakePsiElement(), NavigationItem, ItemPresentation {


    /**
     * Without a preview range, the offset falls back to 0.
     */
    override fun getTextOffset(): Int = searchItemData.nameRangeForCodePreview?.startOffset ?: 0
    /**
     * A negative value at either end gives EMPTY_RANGE. For example, start -1 and end 5 becomes
     * EMPTY_RANGE, while start 3 and end 8 becomes TextRange(3, 8).
     */
    override fun getTextRange(): TextRange = searchItemData.nameRangeForCodePreview?.let {
        (if (it.startOffset < 0 || it.endOffset < 0) null
        else TextRange(it.startOffset, it.endOffset))
    } ?: TextRange.EMPTY_RANGE

    override fun getName() = getProtocolNavigationName(searchItemData)
    override fun getPresentation(): ItemPresentation =
        ProtocolItemPresentation(searchItemData, splitByGrayColor(searchItemData.displayText).first)
    override fun navigate(requestFocus: Boolean) {
        // Navigation is left to whoever listens on the popup's signal.
        searchPopup.itemExecutedSignal.fire(searchItemData)
    }

    override fun canNavigate(): Boolean = true
    override fun canNavigateToSource(): Boolean = true

    /**
     * Filled on first use. If glyphIconId is null, the field stays null and is checked again on
     * every call.
     */
    private var glyphIcon: Icon? = null

    fun getGlyphIcon(): Icon? {
        if (glyphIcon == null) {
            glyphIcon = searchItemData.glyphIconId?.fromModel()
        }

        return glyphIcon
    }

    /**
     * Items are equal when their short names, file paths and preview ranges all match. A null
     * preview range on this item makes the result false.
     */
    override fun equals(other: Any?): Boolean {
        val otherNavigationItem = other as? ProtocolNavigationItem ?: return false


        return searchItemData.shortName == otherNavigationItem.searchItemData.shortName
                && containingVirtualFile?.path == otherNavigationItem.containingVirtualFile?.path
                && searchItemData.nameRangeForCodePreview?.equals(otherNavigationItem.searchItemData.nameRangeForCodePreview) ?: false
    }

    /**
     * Only shortName is hashed. Equal items always share a shortName, so this agrees with equals.
     */
    override fun hashCode(): Int {
        return searchItemData.shortName.hashCode()
    }

    override fun getProject(): Project = myProject
    /**
     * Returns null without touching PsiManager when no file was resolved.
     */
    @RequiresReadLock override fun getContainingFile(): PsiFile? =
            if (containingVirtualFile != null) PsiManager.getInstance(project).findFile(containingVirtualFile) else null

    /**
     * The parent is the containing file, and text, length and character checks all work on the
     * protocol name.
     */
    override fun getParent() = containingFile
    override fun getTextLength() = text.length
    override fun getText() = name
    override fun textToCharArray(): CharArray = text.toCharArray()
    override fun textContains(c: Char) = name.contains(c)
    override fun acceptChildren(visitor: PsiElementVisitor) {}
    override fun isValid() = true
    override fun isWritable() = false


    /**
     * Unlike the glyph icon, this icon is rebuilt from iconId on every call.
     */
    override fun getIcon(open: Boolean): Icon? {
        return searchItemData.iconId?.fromModel()
    }

    companion object {
        /**
         * Returns null when VFS access is turned off for presentation or the result has no fileId.
         * Otherwise GotoHost resolves the fileId to a file.
         */
        fun calculateVirtualFile(searchItemData: SearchItemData,
                                 shouldAccessVfsWhenPresentingItems: Boolean,
                                 project: Project): VirtualFile? {
            return if (!shouldAccessVfsWhenPresentingItems) null
            else searchItemData.fileId?.let { GotoHost.getInstance(project).getItemContainingFile(it) }
        }
    }
}
