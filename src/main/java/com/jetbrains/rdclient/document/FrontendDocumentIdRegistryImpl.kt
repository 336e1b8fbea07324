/*
 * Implements FrontendDocumentIdRegistry by forwarding registration and removal of id-to-document
 * mappings to the application-level FrontendDocumentIdRegistryService; it keeps no state itself.
 */
package com.jetbrains.rdclient.document

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.ide.rpc.FrontendDocumentIdRegistry
import com.intellij.openapi.editor.Document

internal class FrontendDocumentIdRegistryImpl : FrontendDocumentIdRegistry {
  override fun registerFrontendDocumentId(frontendDocumentId: FrontendDocumentId, frontendDocument: Document) {
    FrontendDocumentIdRegistryService.getInstance().registerFrontendDocumentId(frontendDocumentId, frontendDocument)
  }

  override fun unregisterFrontendDocumentId(frontendDocumentId: FrontendDocumentId) {
    // The document the service returns is dropped, and an unregistered id is simply ignored.
    FrontendDocumentIdRegistryService.getInstance().getAndUnregisterDocument(frontendDocumentId)
  }
}
