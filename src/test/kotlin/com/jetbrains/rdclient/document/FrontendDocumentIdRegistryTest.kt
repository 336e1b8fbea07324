/*
 * Checks that documents registered under a FrontendDocumentId through the application's
 * FrontendDocumentIdRegistry can be taken back through FrontendDocumentIdRegistryService.
 * getAndUnregisterDocument returns the document and removes it, so a second call returns null. A
 * second registration under the same id replaces the first document, and unregistering drops the
 * entry.
 */
package com.jetbrains.rdclient.document

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.ide.rpc.FrontendDocumentIdRegistry
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rdclient.testFramework.HostFixture
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FrontendDocumentIdRegistryTest {
  @Test
  fun `registered documents are taken back once and a second registration replaces the first`() {
    val registry = HostFixture.application.service<FrontendDocumentIdRegistry>()
    val service = FrontendDocumentIdRegistryService.getInstance()
    val id = FrontendDocumentId("registry-test")
    val first = Document("first")
    val second = Document("second")

    registry.registerFrontendDocumentId(id, first)
    assertSame(first, service.getAndUnregisterDocument(id))
    assertNull(service.getAndUnregisterDocument(id))

    registry.registerFrontendDocumentId(id, first)
    registry.registerFrontendDocumentId(id, second)
    assertSame(second, service.getAndUnregisterDocument(id))

    registry.registerFrontendDocumentId(id, first)
    registry.unregisterFrontendDocumentId(id)
    // Unregistering before anyone takes the document leaves nothing to return.
    assertNull(service.getAndUnregisterDocument(id))
  }
}
