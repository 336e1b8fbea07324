// Small working replacement for the protocol-side document synchronizer: it applies backend
// changes to the frontend document's text and tracks the document's version and change log.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import java.util.concurrent.CopyOnWriteArrayList

open class DocumentSynchronizer(val documentId: RdDocumentId, val modelDocument: RdDocumentModel, val document: Document)

class PatchEngineDocumentSynchronizer(
  private val session: ClientAppSession,
  documentId: RdDocumentId,
  modelDocument: RdDocumentModel,
  document: Document,
) : DocumentSynchronizer(documentId, modelDocument, document) {
  var version: AbstractDocumentVersion = modelDocument.version
    private set

  /** The changes received, with whether each came from a redo. */
  val documentLog = ArrayList<Pair<RdDocumentChangeBase, Boolean>>()

  fun resetVersion(version: AbstractDocumentVersion) {
    this.version = version
  }

  fun updateLastKnownVersion(version: AbstractDocumentVersion) {
    this.version = version
  }

  fun updateDocumentLog(change: RdDocumentChangeBase, isRedo: Boolean) {
    documentLog.add(change to isRedo)
  }

  fun receiveDocumentChange(change: RdDocumentChangeBase, isRedo: Boolean) {
    when (change) {
      is RdDocumentChange -> document.replaceString(change.offset, change.offset + change.oldText.length, change.newText)
      is RdResetDocumentChange -> document.setText(change.text)
      else -> error("Unknown change: $change")
    }
    updateDocumentLog(change, isRedo)
    DocumentSynchronizerListeners.getInstance(session).fireChanged(this, change)
  }
}

fun interface DocumentSynchronizerListener {
  fun documentChanged(synchronizer: PatchEngineDocumentSynchronizer, change: RdDocumentChangeBase)
}

class DocumentSynchronizerListeners {
  companion object {
    fun getInstance(session: ClientAppSession): DocumentSynchronizerListeners = session.service()
  }

  private val listeners = CopyOnWriteArrayList<DocumentSynchronizerListener>()

  fun addListener(listener: DocumentSynchronizerListener) {
    listeners.add(listener)
  }

  fun removeListener(listener: DocumentSynchronizerListener) {
    listeners.remove(listener)
  }

  internal fun fireChanged(synchronizer: PatchEngineDocumentSynchronizer, change: RdDocumentChangeBase) {
    listeners.forEach { it.documentChanged(synchronizer, change) }
  }
}

fun RdDocumentId.toDebugString(): String = "document #$id"
