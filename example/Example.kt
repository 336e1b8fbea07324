// The start: does the host's part and no more. It starts the stand-in application with the
// plug-in's descriptor and uses the registered document id registry.
package example

import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.ide.rpc.FrontendDocumentIdRegistry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rdclient.document.FrontendDocumentIdRegistryService

fun main() {
  val application = ApplicationManager.start()
  val registry = application.service<FrontendDocumentIdRegistry>()
  registry.registerFrontendDocumentId(FrontendDocumentId("a"), Document("first document"))
  registry.registerFrontendDocumentId(FrontendDocumentId("b"), Document("second document"))
  registry.unregisterFrontendDocumentId(FrontendDocumentId("b"))
  val ids = FrontendDocumentIdRegistryService.getInstance()
  println("taken a: ${ids.getAndUnregisterDocument(FrontendDocumentId("a"))?.text}")
  println("taken a again: ${ids.getAndUnregisterDocument(FrontendDocumentId("a"))?.text}")
  println("taken b (unregistered): ${ids.getAndUnregisterDocument(FrontendDocumentId("b"))?.text}")
}
