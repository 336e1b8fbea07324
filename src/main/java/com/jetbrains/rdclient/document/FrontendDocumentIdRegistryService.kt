/*
 * Keeps one application-wide map from frontend document ids to their Document objects, reached
 * through getInstance; an entry stays until it is removed, and removal hands the document back to
 * the caller.
 */
package com.jetbrains.rdclient.document

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import fleet.multiplatform.shims.ConcurrentHashMap

@Service(Service.Level.APP)
class FrontendDocumentIdRegistryService {
  companion object {
    fun getInstance(): FrontendDocumentIdRegistryService =
      ApplicationManager.getApplication().service()
  }

  private val frontendDocumentIds: ConcurrentHashMap<FrontendDocumentId, Document> = ConcurrentHashMap<FrontendDocumentId, Document>()

  fun registerFrontendDocumentId(frontendDocumentId: FrontendDocumentId, frontendDocument: Document) {
    // Registering an id that is already present replaces its earlier document.
    frontendDocumentIds[frontendDocumentId] = frontendDocument
  }

  fun getAndUnregisterDocument(frontendDocumentId: FrontendDocumentId): Document?  {
    // Returns null if the id was never registered or was already removed, so a second call for the
    // same id yields null.
    return frontendDocumentIds.remove(frontendDocumentId)
  }
}
