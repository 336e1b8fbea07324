// The start: does the host's part and no more. It starts the stand-in application with the
// plug-in's descriptor, uses the registered document id registry, then opens a client session
// joined to the backend stand-in and lets the backend edit a document through patches.
package example

import backend.BackendStandIn
import com.intellij.ide.rpc.FrontendDocumentId
import com.intellij.ide.rpc.FrontendDocumentIdRegistry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.EdtScheduler
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.FrontendDocumentIdRegistryService
import kotlin.system.exitProcess

/**
 * Each step that touches the session or the backend is wrapped in EdtScheduler.runAndFlush before
 * the next printout reads the document.
 */
fun main() {
  val application = ApplicationManager.start()
  val registry = application.service<FrontendDocumentIdRegistry>()
  registry.registerFrontendDocumentId(FrontendDocumentId("a"), Document("first document"))
  registry.registerFrontendDocumentId(FrontendDocumentId("b"), Document("second document"))
  // Only "a" is left registered, and the lookup of "b" goes through the null-safe ?.text.
  registry.unregisterFrontendDocumentId(FrontendDocumentId("b"))
  val ids = FrontendDocumentIdRegistryService.getInstance()
  println("taken a: ${ids.getAndUnregisterDocument(FrontendDocumentId("a"))?.text}")
  println("taken a again: ${ids.getAndUnregisterDocument(FrontendDocumentId("a"))?.text}")
  println("taken b (unregistered): ${ids.getAndUnregisterDocument(FrontendDocumentId("b"))?.text}")

  val lifetime = LifetimeDefinition()
  val protocol = Protocol(lifetime)
  val backend = BackendStandIn(protocol)
  // The session is lateinit because it is assigned inside the runAndFlush block and read only
  // afterwards, when the document is looked up.
  lateinit var session: FrontendAppSessionImpl
  EdtScheduler.runAndFlush { session = FrontendAppSessionImpl(protocol) }
  // bind runs before openDocument in one block, and the block's last value, the document id, is
  // what runAndFlush returns.
  val documentId = EdtScheduler.runAndFlush { backend.bind(); backend.openDocument(1, "fun main() {}") }
  // The !! throws if the session's document host has no synchronizer for the id the backend
  // returned.
  val document = FrontendDocumentHost.getInstance(session).getSynchronizer(documentId)!!.document
  println("opened by the backend: ${document.text}")
  // In "fun main() {}", offset 12 falls between { and }, and a length of 0 there removes nothing.
  EdtScheduler.runAndFlush { backend.sendPatch(backend.edit(documentId, 12, 0, " println(\"hi\") ")) }
  println("after the backend inserted: ${document.text}")
  // Characters 4 to 7 of the text spell main, so this edit covers exactly that word.
  EdtScheduler.runAndFlush { backend.sendPatch(backend.edit(documentId, 4, 4, "start")) }
  println("after the backend replaced: ${document.text}")
  EdtScheduler.runAndFlush { lifetime.terminate() }
  // exitProcess ends the JVM even if threads started by the application are still running.
  exitProcess(0)
}
