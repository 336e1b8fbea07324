package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles one kind of patch item [I] and its version [V]; registered in plugin.xml with the
 * classes it takes.
 */
interface FrontendRdPatchItemHandler<V, I> {
  /** False rejects the patch before anything is applied. */
  fun validate(version: V, context: FrontendRdPatchHandlerContext): Boolean = true

  fun update(version: V, context: FrontendRdPatchHandlerContext) {}

  suspend fun apply(item: I, context: FrontendRdPatchHandlerContext)
}

class FrontendRdPatchHandlerContext(
  val session: ClientAppSession,
  val operation: PatchItemOperationType,
  /** The request whose response carries the patch; null for a patch the backend sent on its own. */
  val request: FrontendAsyncRequest?,
  val rebaseSession: FrontendRebaseSession,
) {
  /** Work a handler continues after the patch is applied, for the session's protocol lifetime. */
  fun launch(block: suspend CoroutineScope.() -> Unit): Job = session.getProtocol().lifetime.coroutineScope.launch(block = block)
}

/** The plugin.xml registration of a handler. */
class FrontendRdPatchItemHandlerBean {
  lateinit var implementation: String
  var itemClass: String? = null
  var versionClass: String? = null

  @Suppress("UNCHECKED_CAST")
  val handler: FrontendRdPatchItemHandler<Any, Any> by lazy {
    Class.forName(implementation).getDeclaredConstructor().newInstance() as FrontendRdPatchItemHandler<Any, Any>
  }

  fun accepts(value: Any): Boolean =
    listOfNotNull(itemClass, versionClass).any { Class.forName(it).isInstance(value) }
}
