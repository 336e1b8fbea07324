// Stand-in for the protocol model: the projects (solutions) the backend has open, each with the
// models made for it: the editor composites (tabs) the backend opens, with their editors, and the
// code structure tree with the structure the backend found per document.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.ModelExtensions
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.ConcurrentHashMap

class SolutionModel {
  private val solutions = ConcurrentHashMap<RdProjectId, Solution>()

  fun solution(projectId: RdProjectId): Solution = solutions.computeIfAbsent(projectId) { Solution() }
}

val Protocol.solutionModel: SolutionModel
  get() = getOrCreateExtension(SolutionModel::class.java) { SolutionModel() }

/** A project open on the backend; its models are made once, on first request. */
class Solution : ModelExtensions() {
  val closingProjectBeforeSave = Signal<Unit>()
  val close = Signal<Unit>()
}

data class RdFileId(val path: String)

data class RdFileEditorCompositeId(val fileId: RdFileId, val id: Int)

data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val index: Int)

enum class OpenModeModel { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

data class OpenWithFocusRequest(val requestFocus: Boolean, val selectAsCurrent: Boolean, val openMode: OpenModeModel?,
                                val isSingletonEditorInWindow: Boolean, val isPinned: Boolean)

enum class TopBottomComponentUpdateType { ADD, REMOVE }

data class TopBottomComponentUpdate(val updateType: TopBottomComponentUpdateType, val beControl: BeControl?, val componentId: String, val isTop: Boolean)

open class FileEditorModel {
  val name = Property("")
  val topBottomComponentsUpdates = Property<List<TopBottomComponentUpdate>>(emptyList())
}

/** A text editor on a text control the backend opened. */
class TextEditorModel(val textControlId: TextControlId) : FileEditorModel()

class RdFileEditor(val id: RdFileEditorId, val model: FileEditorModel)

class FileEditorCompositeModel(val editors: List<RdFileEditor>) {
  val openWithFocus = Signal<OpenWithFocusRequest>()
  val dynamicallyAddedEditors = ViewableList<RdFileEditor>()
  val visible = Property(false)
  val pinned = Property(false)
}

/** A composite whose model the backend sends later. */
class DeferredCompositeModel(val openRequest: OpenWithFocusRequest, val isInitializationRequired: Boolean) {
  val model = Property<FileEditorCompositeModel?>(null)

  /** Completes with the model once it is there; cancelled when [lifetime] ends first. */
  fun toDeferred(lifetime: Lifetime): Deferred<FileEditorCompositeModel> = CompletableDeferred<FileEditorCompositeModel>().also { deferred ->
    model.adviseNotNull(lifetime) { deferred.complete(it) }
    lifetime.onTermination { deferred.cancel() }
  }
}

enum class OriginKind { Frontend }

data class FileEditorManagerEventModel(val origin: OriginKind, val oldEditorId: RdFileEditorId?, val newEditorId: RdFileEditorId?)

data class RequestCompositeQuery(val fileId: RdFileId, val fileUrl: String?)

abstract class RequestCompositeResponse

data class SuccessfulRequestComposite(val compositeId: RdFileEditorCompositeId) : RequestCompositeResponse()

class FileEditorsModel {
  val composites = ViewableMap<RdFileEditorCompositeId, FileEditorCompositeModel>()
  val backendDeferredComposites = ViewableMap<RdFileEditorCompositeId, DeferredCompositeModel>()
  val closeFileWithCopies = Signal<RdFileId>()
  val editorsRestored = Property(false)
  val selectionChanged = Signal<FileEditorManagerEventModel>()
  val requestComposite = RdCall<RequestCompositeQuery, RequestCompositeResponse>()
}

val Solution.fileEditorsModel: FileEditorsModel
  get() = getOrCreateExtension(FileEditorsModel::class.java) { FileEditorsModel() }

/** The members the backend found in a document. */
data class StructureData(val documentId: RdDocumentId, val members: List<String>)

class CodeStructureTreeModel {
  /** The structure the backend last sent, per document. */
  val structures = ViewableMap<RdDocumentId, StructureData>()
  /** The structure the tree shows. */
  val shown = Property<StructureData?>(null)
}

val Solution.codeStructureTreeModel: CodeStructureTreeModel
  get() = getOrCreateExtension(CodeStructureTreeModel::class.java) { CodeStructureTreeModel() }
