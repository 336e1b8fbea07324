// Plain stand-in for the IDE backend, a server this machine lacks: it sits on the other end of the
// in-process protocol, keeps its own copy of the documents it opens, sends patches computed from
// its edits, answers the frontend's requests from their content, opens text controls,
// highlights documents and folds text controls.
package backend

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.FoldingHighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterExtension
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdDaemonState
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.model.textControlsModel
import com.jetbrains.rd.framework.RdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.RdColoredText
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchRequest
import com.jetbrains.rd.ide.model.searchModel

class BackendStandIn(val protocol: Protocol) {
  private val documents = protocol.documentsOperationModel
  private val requestResponse = documents.requestResponseModel
  private val texts = HashMap<RdDocumentId, StringBuilder>()
  private val versions = HashMap<RdDocumentId, Int>()
  private val requestHandlers = LinkedHashMap<Class<*>, (RdRequest) -> RdPatch?>()

  /** Requests sent before this time stamp must be sent again. */
  var retryTimestamp = 0L
    private set

  /** Every request received, in order. */
  val receivedRequests = ArrayList<RdRequestHolder>()

  init {
    requestResponse.requestsWithTime.advise(protocol.lifetime) { requests ->
      for (holder in requests.requests) {
        receivedRequests.add(holder)
        val response = answer(holder)
        protocol.scheduler.queue { requestResponse.responsesWithTime.fire(RdResponses(listOf(response), System.currentTimeMillis())) }
      }
    }
  }

  /** Answers requests of [clazz] with the patch [handler] computes; null answers with no patch. */
  @Suppress("UNCHECKED_CAST")
  fun <R : RdRequest> onRequest(clazz: Class<R>, handler: (R) -> RdPatch?) {
    requestHandlers[clazz] = handler as (RdRequest) -> RdPatch?
  }

  /** Requests sent before now are answered with a retry. */
  fun requireRetry() {
    retryTimestamp++
  }

  private fun answer(holder: RdRequestHolder): RdResponse {
    if (holder.retryTimestamp < retryTimestamp) return RdRetryResponse(holder.id, retryTimestamp)
    val handler = requestHandlers.entries.firstOrNull { it.key.isInstance(holder.request) }?.value
                  ?: return RdFailureResponse(holder.id, "No handler for ${holder.request}")
    return runCatching { RdSuccessResponse(holder.id, handler(holder.request)) }
      .getOrElse { RdFailureResponse(holder.id, it.toString()) }
  }

  /** Tells the frontend the backend is ready for requests. */
  fun bind() = requestResponse.backendBound.fire(Unit)

  fun openDocument(id: Int, text: String): RdDocumentId {
    val documentId = RdDocumentId(id)
    texts[documentId] = StringBuilder(text)
    versions[documentId] = 0
    documents.documents[documentId] = RdDocumentModel(text, RdDocumentVersion(0))
    return documentId
  }

  fun closeDocument(documentId: RdDocumentId) {
    texts.remove(documentId)
    documents.documents.remove(documentId)
  }

  fun text(documentId: RdDocumentId): String = texts.getValue(documentId).toString()

  /** Replaces [length] characters at [offset] in the backend's copy and returns the patch for it. */
  fun edit(documentId: RdDocumentId, offset: Int, length: Int, newText: String): RdPatch {
    val text = texts.getValue(documentId)
    val version = versions.getValue(documentId)
    val change = RdDocumentChange(documentId, RdDocumentVersion(version), RdDocumentVersion(version + 1), offset,
                                  text.substring(offset, offset + length), newText, text.length, offset + newText.length)
    text.replace(offset, offset + length, newText)
    versions[documentId] = version + 1
    return RdPatch(listOf(RdPatchDocumentVersion(documentId, change.oldVersion)),
                   listOf(RdPatchDocumentVersion(documentId, change.newVersion)), listOf(change))
  }

  fun sendPatch(patch: RdPatch) = requestResponse.backendPatches.fire(patch)

  fun openTextControl(projectId: RdProjectId, documentId: RdDocumentId, extensions: List<TextControlExtension> = emptyList()) =
    TextControlId(projectId, documentId).also { protocol.textControlsModel.textControls[it] = TextControlModel(extensions) }

  fun closeTextControl(id: TextControlId) = protocol.textControlsModel.textControls.remove(id)

  /**
   * An analysis pass over the document for a project: each occurrence of a word becomes a
   * highlighter with that word's extensions, numbered in order.
   */
  fun highlight(documentId: RdDocumentId, projectId: RdProjectId, words: Map<String, List<HighlighterExtension>>) {
    val markups = documents.documents[documentId]!!.markups
    val markup = markups[RdMarkupKey(projectId)] as RdMarkupModel? ?: RdMarkupModel().also { markups[RdMarkupKey(projectId)] = it }
    markup.daemon.state.set(RdDaemonState.Analyzing)
    val found = words.flatMap { (word, extensions) -> Regex.fromLiteral(word).findAll(text(documentId)).map { it.range to extensions } }
    markup.highlighters.set(found.mapIndexed { i, (range, extensions) -> HighlighterModel(i.toLong(), range.first, range.last + 1, extensions) })
    markup.daemon.state.set(RdDaemonState.Finished)
  }

  /** The text control's markup becomes a folding highlighter per entry, of its range, numbered in order. */
  fun fold(id: TextControlId, vararg foldings: Pair<IntRange, FoldingHighlighterExtension>) =
    protocol.textControlsModel.textControls[id]!!.markup.value.highlighters
      .set(foldings.mapIndexed { i, (range, folding) -> HighlighterModel(i.toLong(), range.first, range.last + 1, listOf(folding)) })

  /** A symbol the "go to" searches find: its [name] at [offset] in [file]. */
  data class Symbol(val name: String, val file: String, val offset: Int, val inProject: Boolean = true, val key: GotoKey = GotoKey.Symbol)

  val symbols = ArrayList<Symbol>()

  /** Every item the frontend executed from a search popup, in order. */
  val executedItems = ArrayList<SearchItemData>()

  init {
    protocol.searchModel.popups.view(protocol.lifetime) { lifetime, _, popup ->
      popup.search.setAsync { _, request ->
        RdTask<List<SearchItemData>>().also { task -> protocol.scheduler.queue { task.set(RdTaskResult.Success(find(popup.key, request))) } }
      }
      popup.itemExecutedSignal.advise(lifetime) { executedItems.add(it) }
    }
  }

  /** The symbols whose name has the pattern's letters in order, ignoring case; a prefix weighs more. */
  private fun find(key: GotoKey, request: SearchRequest): List<SearchItemData> = symbols.mapNotNull { symbol ->
    val pattern = request.pattern
    var matched = 0
    for (c in symbol.name) if (matched < pattern.length && c.equals(pattern[matched], ignoreCase = true)) matched++
    if (symbol.key != key || !symbol.inProject && !request.includeNonProjectItems || matched < pattern.length) return@mapNotNull null
    val weight = if (symbol.name.startsWith(pattern, ignoreCase = true)) 100 else 50
    SearchItemData(symbol.name, listOf(RdColoredText(symbol.name, false), RdColoredText(" in ${symbol.file}", true)), symbol.file,
                   RdTextRange(symbol.offset, symbol.offset + symbol.name.length), weight)
  }
}
