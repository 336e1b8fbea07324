// Plain stand-in for the IDE backend, a server this machine lacks: it sits on the other end of the
// in-process protocol, keeps its own copy of the documents it opens, sends patches computed from
// its edits, answers the frontend's requests from their content, opens text controls,
// highlights documents, folds text controls, opens editor composites on files and finds the
// structure of documents.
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
import com.jetbrains.rd.ide.model.clipboardModel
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
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.RdFileEditor
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.StructureData
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TextEditorModel
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.ide.model.TopBottomComponentUpdateType
import com.jetbrains.rd.ide.model.codeStructureTreeModel
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.ide.model.solutionModel

class BackendStandIn(val protocol: Protocol) {
  private val documents = protocol.documentsOperationModel
  private val requestResponse = documents.requestResponseModel
  private val texts = HashMap<RdDocumentId, StringBuilder>()
  private val versions = HashMap<RdDocumentId, Int>()
  private val requestHandlers = LinkedHashMap<Class<*>, (RdRequest) -> RdPatch?>()

  /** Requests sent before this time stamp must be sent again. */
  var retryTimestamp = 0L
    private set
  private var retryAnswered = 0L

  /** Every request received, in order. */
  val receivedRequests = ArrayList<RdRequestHolder>()

  init {
    requestResponse.requestsWithTime.advise(protocol.lifetime) { requests ->
      for (holder in requests.requests) {
        receivedRequests.add(holder)
        val response = answer(holder) ?: continue
        requestResponse.responsesWithTime.fire(RdResponses(listOf(response), System.currentTimeMillis()))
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

  /** Of the requests sent before a retry time stamp, only the first is answered: the frontend then resends them all. */
  private fun answer(holder: RdRequestHolder): RdResponse? {
    if (holder.retryTimestamp < retryTimestamp) {
      return if (retryAnswered == retryTimestamp) null else RdRetryResponse(holder.id, retryTimestamp).also { retryAnswered = retryTimestamp }
    }
    val handler = requestHandlers.entries.firstOrNull { it.key.isInstance(holder.request) }?.value
                  ?: return RdFailureResponse(holder.id, "No handler for ${holder.request}")
    return runCatching { RdSuccessResponse(holder.id, handler(holder.request)) }
      .getOrElse { RdFailureResponse(holder.id, it.toString()) }
  }

  /** Tells the frontend the backend is ready for requests; the connected client shares its clipboard. */
  fun bind() {
    protocol.clipboardModel
    requestResponse.backendBound.fire(Unit)
  }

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

  /** Opens a text control on the document for a project, which then has the document's markup. */
  fun openTextControl(projectId: RdProjectId, documentId: RdDocumentId, extensions: List<TextControlExtension> = emptyList()) =
    TextControlId(projectId, documentId).also { markup(documentId, projectId); protocol.textControlsModel.textControls[it] = TextControlModel(extensions) }

  fun closeTextControl(id: TextControlId) = protocol.textControlsModel.textControls.remove(id)

  private fun markup(documentId: RdDocumentId, projectId: RdProjectId): RdMarkupModel {
    val markups = documents.documents[documentId]!!.markups
    return markups[RdMarkupKey(projectId)] as RdMarkupModel? ?: RdMarkupModel().also { markups[RdMarkupKey(projectId)] = it }
  }

  private var lastHighlighterId = 0L

  /**
   * An analysis pass over the document for a project: each occurrence of a word becomes a new
   * highlighter with that word's extensions.
   */
  fun highlight(documentId: RdDocumentId, projectId: RdProjectId, words: Map<String, List<HighlighterExtension>>) {
    val markup = markup(documentId, projectId)
    markup.daemon.state.set(RdDaemonState.Analyzing)
    val found = words.flatMap { (word, extensions) -> Regex.fromLiteral(word).findAll(text(documentId)).map { it.range to extensions } }
    markup.highlighters.set(found.map { (range, extensions) -> HighlighterModel(++lastHighlighterId, range.first, range.last + 1, extensions) })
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

  private val compositeModels = HashMap<RdFileEditorCompositeId, FileEditorCompositeModel>()
  private val editorModels = LinkedHashMap<RdFileEditorId, FileEditorModel>()
  private val projectsWithFileEditors = HashSet<RdProjectId>()
  private var lastCompositeId = 0

  /** Every selection the frontend sent, in order. */
  val selections = ArrayList<FileEditorManagerEventModel>()

  private fun fileEditors(projectId: RdProjectId): FileEditorsModel = protocol.solutionModel.solution(projectId).fileEditorsModel.also { model ->
    if (!projectsWithFileEditors.add(projectId)) return@also
    model.selectionChanged.advise(protocol.lifetime) { selections.add(it) }
    model.requestComposite.set { query -> SuccessfulRequestComposite(openComposites(projectId).first { it.fileId == query.fileId }) }
  }

  private fun openComposites(projectId: RdProjectId): Set<RdFileEditorCompositeId> = fileEditors(projectId).let { it.composites.keys + it.backendDeferredComposites.keys }

  /**
   * Opens [file] with a text editor per text control. A file with a composite has it opened again;
   * otherwise a composite is announced, with its model, or if [deferred] without it until
   * [initializeComposite].
   */
  fun openFile(projectId: RdProjectId, file: String, textControls: List<TextControlId>, selectAsCurrent: Boolean = true,
               deferred: Boolean = false, isInitializationRequired: Boolean = true): RdFileEditorCompositeId {
    val request = OpenWithFocusRequest(true, selectAsCurrent, null, false, false)
    openComposites(projectId).firstOrNull { it.fileId.path == file }?.let { compositeModels.getValue(it).openWithFocus.fire(request); return it }
    val id = RdFileEditorCompositeId(RdFileId(file), ++lastCompositeId)
    val model = FileEditorCompositeModel(textControls.map { newEditor(id, it) })
    compositeModels[id] = model
    if (deferred) {
      fileEditors(projectId).backendDeferredComposites[id] = DeferredCompositeModel(request, isInitializationRequired)
    }
    else {
      fileEditors(projectId).composites[id] = model
      model.openWithFocus.fire(request)
    }
    return id
  }

  private fun newEditor(compositeId: RdFileEditorCompositeId, textControl: TextControlId): RdFileEditor {
    val editor = RdFileEditor(RdFileEditorId(compositeId, editorModels.keys.count { it.compositeId == compositeId }), TextEditorModel(textControl))
    editorModels[editor.id] = editor.model
    return editor
  }

  fun initializeComposite(projectId: RdProjectId, id: RdFileEditorCompositeId) =
    fileEditors(projectId).backendDeferredComposites[id]!!.model.set(compositeModels.getValue(id))

  fun closeComposite(projectId: RdProjectId, id: RdFileEditorCompositeId) = fileEditors(projectId).run {
    composites.remove(id)
    backendDeferredComposites.remove(id)
  }

  fun closeFileWithCopies(projectId: RdProjectId, file: String) = fileEditors(projectId).closeFileWithCopies.fire(RdFileId(file))

  fun addEditor(id: RdFileEditorCompositeId, textControl: TextControlId) = compositeModels.getValue(id).dynamicallyAddedEditors.add(newEditor(id, textControl))

  fun renameEditor(id: RdFileEditorId, name: String) = editorModels.getValue(id).name.set(name)

  /** Shows a component named [componentId] above or below the editor, or with no [control] removes it. */
  fun showComponent(id: RdFileEditorId, componentId: String, isTop: Boolean, control: BeControl?) {
    val type = if (control == null) TopBottomComponentUpdateType.REMOVE else TopBottomComponentUpdateType.ADD
    editorModels.getValue(id).topBottomComponentsUpdates.set(listOf(TopBottomComponentUpdate(type, control, componentId, isTop)))
  }

  fun closeProject(projectId: RdProjectId) = protocol.solutionModel.solution(projectId).closingProjectBeforeSave.fire(Unit)

  /** The structure of a document: the names of the functions in the backend's copy of it. */
  fun analyzeStructure(projectId: RdProjectId, documentId: RdDocumentId) {
    val members = Regex("fun (\\w+)").findAll(text(documentId)).map { it.groupValues[1] }.toList()
    protocol.solutionModel.solution(projectId).codeStructureTreeModel.structures[documentId] = StructureData(documentId, members)
  }
}
