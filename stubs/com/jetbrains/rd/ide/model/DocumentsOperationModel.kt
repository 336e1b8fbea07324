// Stand-in for the protocol model: the documents the backend has opened and the request/response
// exchange of the patch engine, made once per protocol.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

class DocumentsOperationModel {
  val documents = ViewableMap<RdDocumentId, RdDocumentModel>()
  internal val requestResponse = RequestResponseModel()
}

val Protocol.documentsOperationModel: DocumentsOperationModel
  get() = getOrCreateExtension(DocumentsOperationModel::class.java) { DocumentsOperationModel() }

val DocumentsOperationModel.requestResponseModel: RequestResponseModel
  get() = requestResponse

class RequestResponseModel {
  val requestsWithTime = Signal<RdRequests>()
  val responsesWithTime = Signal<RdResponses>()
  val backendPatches = Signal<RdPatch>()
  val backendBound = Signal<Unit>()
}

data class RdDocumentId(val id: Int)

/** A document opened by the backend, with its text and version when opened. */
class RdDocumentModel(val text: String, val version: AbstractDocumentVersion) {
  internal val markupModels = ViewableMap<RdMarkupKey, RdMarkupModelBase>()
}

abstract class AbstractDocumentVersion

data class RdDocumentVersion(val value: Int) : AbstractDocumentVersion()

abstract class RdPatchItem

abstract class RdPatchItemVersion {
  abstract val id: Any
}

data class RdPatchDocumentVersion(override val id: Any, val version: AbstractDocumentVersion) : RdPatchItemVersion()

data class RdPatch(
  val expectedItemVersions: List<RdPatchItemVersion>,
  val updatedItemVersions: List<RdPatchItemVersion>,
  val items: List<RdPatchItem>,
)

abstract class RdDocumentChangeBase : RdPatchItem() {
  abstract val documentId: RdDocumentId
  abstract val oldVersion: AbstractDocumentVersion
  abstract val newVersion: AbstractDocumentVersion
}

/**
 * Replaces [oldText] at [offset] with [newText] in a document of [oldDocumentLength] characters;
 * [moveOffset] is where the caret goes afterwards.
 */
data class RdDocumentChange(
  override val documentId: RdDocumentId,
  override val oldVersion: AbstractDocumentVersion,
  override val newVersion: AbstractDocumentVersion,
  val offset: Int,
  val oldText: String,
  val newText: String,
  val oldDocumentLength: Int,
  val moveOffset: Int,
) : RdDocumentChangeBase()

/** Replaces the whole text. */
data class RdResetDocumentChange(
  val text: String,
  override val documentId: RdDocumentId,
  override val oldVersion: AbstractDocumentVersion,
  override val newVersion: AbstractDocumentVersion,
) : RdDocumentChangeBase()
