package com.jetbrains.rdclient.daemon.highlighters.foldings

import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.FoldingHighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rdclient.daemon.FrontendHighlighterExtensionHandler

/** What a backend folding highlighter folds; [regions] are the fold regions made for it, at most one per editor. */
class FoldingInfo(
  val placeholderText: String,
  val attributeId: String?,
  val collapsedByDefault: Boolean,
  val groupId: Long?,
  val neverExpands: Boolean,
  val isDocComment: Boolean,
  val isDefinition: Boolean,
  val isCodeBlock: Boolean,
  val regions: MutableList<FoldRegion>,
)

/** A folding as it is known again after a reload. */
internal data class FoldingRestoreRecord(val start: Int, val end: Int, val attributeId: String?, val placeholderText: String)

/** Held while fold states from the backend are applied, on the EDT. */
val foldingStateChangeFromBackend = UpdateFlag()

private val FOLDING_INFO = Key.create<FoldingInfo>("FoldingInfo")
private val DOC_COMMENT = Key.create<Boolean>("DocCommentFolding")
private val DEFINITION = Key.create<Boolean>("DefinitionFolding")
private val CODE_BLOCK = Key.create<Boolean>("CodeBlockFolding")

fun RangeHighlighter.getFoldingInfo(): FoldingInfo? = getUserData(FOLDING_INFO)

fun markAsDocComment(region: FoldRegion) = region.putUserData(DOC_COMMENT, true)

fun markAsDefinition(region: FoldRegion) = region.putUserData(DEFINITION, true)

fun markAsCodeBlock(region: FoldRegion) = region.putUserData(CODE_BLOCK, true)

/** Puts the folding a backend highlighter carries on its range highlighter; an update keeps the regions made for it. */
class FoldingHighlighterExtensionHandler : FrontendHighlighterExtensionHandler {
  override fun processExtension(highlighter: RangeHighlighterEx, highlighterModel: HighlighterModel, extensions: List<HighlighterExtension>) {
    val folding = extensions.filterIsInstance<FoldingHighlighterExtension>().firstOrNull()
    highlighter.putUserData(FOLDING_INFO, folding?.run {
      FoldingInfo(placeholderText, attributeId, collapsedByDefault, groupId, neverExpands, isDocComment, isDefinition, isCodeBlock,
                  highlighter.getFoldingInfo()?.regions ?: mutableListOf())
    })
  }
}
