// Stand-in for the protocol model: the text controls the backend opens on documents in projects,
// with their extensions and markup, and the markup documents have per project: highlighters with
// their extensions (console content types, foldings) and the state of the backend's analysis.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectId(val name: String)

data class TextControlId(val projectId: RdProjectId, val documentId: RdDocumentId)

abstract class TextControlExtension

enum class TextControlConsoleInfo { ConsoleViewImpl }

data class ConsoleTextControlExtension(val consoleInfo: TextControlConsoleInfo) : TextControlExtension()

class TextControlModel(val extensions: List<TextControlExtension>) {
  internal val markupModel = Property(RdMarkupModelBase())
}

class TextControlsModel {
  val textControls = ViewableMap<TextControlId, TextControlModel>()
}

val Protocol.textControlsModel: TextControlsModel
  get() = getOrCreateExtension(TextControlsModel::class.java) { TextControlsModel() }

abstract class HighlighterExtension

data class ConsoleContentTypeHighlighterExtension(val contentType: String) : HighlighterExtension()

/** Makes its highlighter a folding of its range, shown as [placeholderText] while collapsed. */
data class FoldingHighlighterExtension(
  val placeholderText: String,
  val collapsedByDefault: Boolean = false,
  val groupId: Long? = null,
  val neverExpands: Boolean = false,
  val isDocComment: Boolean = false,
  val isDefinition: Boolean = false,
  val isCodeBlock: Boolean = false,
  val attributeId: String? = null,
) : HighlighterExtension()

/** A highlighter of [start] until [end]; the same [id] with other values is an update. */
data class HighlighterModel(val id: Long, val start: Int, val end: Int, val extensions: List<HighlighterExtension>)

data class RdMarkupKey(val projectId: RdProjectId)

open class RdMarkupModelBase {
  val highlighters = Property<List<HighlighterModel>>(emptyList())
}

class RdMarkupModel : RdMarkupModelBase() {
  val daemon = RdDaemonModel()
}

enum class RdDaemonState { Analyzing, Finished }

class RdDaemonModel {
  val state = Property<RdDaemonState?>(null)
}
