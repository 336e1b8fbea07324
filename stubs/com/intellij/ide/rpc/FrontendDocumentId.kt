// Plain stand-in for the IDE platform host: the id a frontend document is registered under, and
// the registry service interface the host resolves through plugin.xml.
package com.intellij.ide.rpc

import com.intellij.openapi.editor.Document

data class FrontendDocumentId(val id: String)

interface FrontendDocumentIdRegistry {
  fun registerFrontendDocumentId(frontendDocumentId: FrontendDocumentId, frontendDocument: Document)

  fun unregisterFrontendDocumentId(frontendDocumentId: FrontendDocumentId)
}
