/*
 * Mirrors the backend's open documents. Once ensureProtocolSubscriptionsReady subscribes, each
 * document the protocol adds gets a synchronizer in the map until its lifetime ends, and then its
 * id joins the closed set. recordChanges turns on a shared list that every synchronizer's document
 * listener appends to, so the edits an action makes come back as protocol changes.
 */
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentChange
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
  /**
   * Guarded by the synchronized subscribe method, so the documents view is set up once per host.
   */
  private var subscribed = false
  /**
   * Non-null only while recordChanges runs; the document listeners append to whatever list it
   * holds.
   */
  private var recorded: MutableList<RdDocumentChange>? = null

  fun getSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = synchronizers[documentId]

  fun isRecentlyClosed(documentId: RdDocumentId): Boolean = documentId in recentlyClosed

  /** The changes [action] makes to the backend's documents, at the versions their synchronizers know. */
  fun recordChanges(action: () -> Unit): List<RdDocumentChange> {
    // The list is published before action runs, so edits made inside it are already collected.
    val changes = ArrayList<RdDocumentChange>().also { recorded = it }
    try {
      action()
    } finally {
      // Cleared even when action throws, so edits made after the call are not recorded.
      recorded = null
    }
    return changes
  }

  @Synchronized
  fun ensureProtocolSubscriptionsReady() {
    if (subscribed) return
    subscribed = true
    val protocol = session.getProtocol()
    // view runs the callback for each document already open and for each one added later, with a
    // lifetime that ends when that document is removed.
    protocol.documentsOperationModel.documents.view(protocol.lifetime) { lifetime, id, model ->
      recentlyClosed.remove(id)
      val synchronizer = PatchEngineDocumentSynchronizer(session, id, model, Document(model.text))
      synchronizer.document.addDocumentListener(object : DocumentListener {
        override fun beforeDocumentChange(event: DocumentEvent) {
          val version = synchronizer.version
          // Both versions are the synchronizer's current one, and textLength is read before the
          // change, so it is the old length. Inserting "ab" at offset 3 of a 10-character text
          // records "", "ab", 10 and 5.
          recorded?.add(RdDocumentChange(id, version, version, event.offset, event.oldFragment.toString(), event.newFragment.toString(),
                                         event.document.textLength, event.offset + event.newLength))
        }
      })
      synchronizers[id] = synchronizer
      // Removing the synchronizer and marking the id closed lets later changes for this id be
      // recognised as late.
      lifetime.onTermination {
        synchronizers.remove(id)
        recentlyClosed.add(id)
      }
    }
  }
}
