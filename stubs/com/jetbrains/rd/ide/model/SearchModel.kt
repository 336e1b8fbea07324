// Stand-in for the protocol model: the backend's "go to" search. Each popup session of the
// frontend has a SearchPopup here, through which it searches and reports the item the user chose.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class SearchModel {
  val popups = ViewableMap<Int, SearchPopup>()
}

val Protocol.searchModel: SearchModel
  get() = getOrCreateExtension(SearchModel::class.java) { SearchModel() }

enum class GotoKey { Symbol }

class SearchPopup(val key: GotoKey) {
  val search = RdCall<SearchRequest, List<SearchItemData>>()
  val itemExecutedSignal = Signal<SearchItemData>()
}

data class SearchRequest(val pattern: String, val includeNonProjectItems: Boolean)

/** A found item; [fileId] is the path of its file, [weight] how well it matches. */
data class SearchItemData(
  val shortName: String,
  val displayText: List<RdColoredText>,
  val fileId: String?,
  val nameRangeForCodePreview: RdTextRange?,
  val weight: Int,
  val iconId: IconId? = null,
  val glyphIconId: IconId? = null,
  val clrName: String? = null,
)

data class RdColoredText(val text: String, val isGray: Boolean)

data class RdTextRange(val startOffset: Int, val endOffset: Int)

/** An icon by its resource path. */
data class IconId(val path: String)
