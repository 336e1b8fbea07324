package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdclient.client.getProtocol
import java.util.concurrent.ConcurrentHashMap

/**
 * Makes a frontend document and its synchronizer for each document the backend opens, and
 * remembers closed ones so that late changes to them are skipped.
 */
class FrontendDocumentHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendDocumentHost = session.service()
  }

  private val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()
  private val recentlyClosed = ConcurrentHashMap.newKeySet<RdDocumentId>()
  private var subscribed = false

  fun getSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = synchronizers[documentId]

  fun getDocumentId(document: Document): RdDocumentId? = synchronizers.values.firstOrNull { it.document === document }?.documentId

  fun isRecentlyClosed(documentId: RdDocumentId): Boolean = documentId in recentlyClosed

  @Synchronized
  fun ensureProtocolSubscriptionsReady() {
    if (subscribed) return
    subscribed = true
    val protocol = session.getProtocol()
    protocol.documentsOperationModel.documents.view(protocol.lifetime) { lifetime, id, model ->
      recentlyClosed.remove(id)
      synchronizers[id] = PatchEngineDocumentSynchronizer(session, id, model, Document(model.text))
      lifetime.onTermination {
        synchronizers.remove(id)
        recentlyClosed.add(id)
      }
    }
  }
}
