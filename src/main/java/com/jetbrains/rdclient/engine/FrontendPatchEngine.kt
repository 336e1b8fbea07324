package com.jetbrains.rdclient.engine

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandlerBean
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorHelper
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Hands each item and version of a patch to the handler registered for its class.
 */
object FrontendPatchEngine {
  private val LOG = logger<FrontendPatchEngine>()
  private val EP_NAME = ExtensionPointName<FrontendRdPatchItemHandlerBean>("com.intellij.rdclient.patchItemHandler")

  fun handlerFor(value: Any): FrontendRdPatchItemHandler<Any, Any> =
    EP_NAME.extensionList.firstOrNull { it.accepts(value) }?.handler ?: error("No patch item handler for ${value.javaClass.name}")

  /**
   * A patch performed on its own terms must find its expected versions; otherwise it is rejected
   * and nothing is applied. Reverting operations go through the items backwards and restore the
   * expected versions.
   */
  fun applyPatch(patch: RdPatch, operation: PatchItemOperationType, session: ClientAppSession,
                 request: FrontendAsyncRequest?, rebaseSession: FrontendRebaseSession): Boolean {
    val context = FrontendRdPatchHandlerContext(session, operation, request, rebaseSession)
    val performing = operation == PatchItemOperationType.Perform || operation == PatchItemOperationType.SoftPerform
    if (performing && !patch.expectedItemVersions.all { handlerFor(it).validate(it, context) }) {
      LOG.warn("Patch rejected: $patch")
      return false
    }
    val reverting = operation in listOf(PatchItemOperationType.Rollback, PatchItemOperationType.SoftRollback,
                                        PatchItemOperationType.Undo, PatchItemOperationType.SoftUndo)
    for (item in if (reverting) patch.items.asReversed() else patch.items) {
      // A failing item is reported and passed over, so its patch does not stay queued for ever.
      runCatching { runWithoutSuspending { handlerFor(item).apply(item, context) } }
        .onFailure { FrontendAsyncRequestExecutorHelper.fireProblemOccurred(session, it) }
    }
    for (version in if (reverting) patch.expectedItemVersions else patch.updatedItemVersions) {
      handlerFor(version).update(version, context)
    }
    return true
  }

  /** Handlers apply their items in place and launch anything longer, so they never suspend. */
  private fun runWithoutSuspending(block: suspend () -> Unit) {
    var result: Result<Unit>? = null
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    (result ?: error("A patch item handler suspended")).getOrThrow()
  }
}
