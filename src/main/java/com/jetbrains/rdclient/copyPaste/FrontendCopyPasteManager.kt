/*
 * Keeps the local clipboard and a remote ClipboardModel in step. Local setContents writes through
 * ClipboardSynchronizer and pushes the text to the model marked internal, while text arriving from
 * the model is applied locally with updateModel = false so it is not sent back. Before a backend
 * action, or on a key event bound to an id for which isClipboardPasteAction holds, system
 * clipboard text is sent as external unless the model already holds internal content. History
 * holds at most one entry, and the kill-ring and stack operations do nothing.
 */
package com.jetbrains.rdclient.copyPaste

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.ClipboardSynchronizer
import com.intellij.ide.LocalCopyPasteManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.ui.KeyStrokeAdapter
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.actions.base.FrontendActionExecutionListener
import org.jetbrains.annotations.ApiStatus
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent
import java.util.function.Predicate

class FrontendCopyPasteManager : LocalCopyPasteManager() {
  companion object {
    @get:ApiStatus.Internal
    val instance: FrontendCopyPasteManager
      get() = ClientCopyPasteManager.getCurrentInstance() as FrontendCopyPasteManager

    @ApiStatus.Internal
    fun tryGetInstance(): FrontendCopyPasteManager? = ClientCopyPasteManager.getCurrentInstance() as? FrontendCopyPasteManager

    private val LOG = logger<FrontendCopyPasteManager>()
  }

  /**
   * Set and cleared by the lifetime bracket in connect; while null, every model?. call is skipped.
   */
  @Volatile
  private var model: ClipboardModel? = null

  /**
   * Kept only so fireContentChanged can receive the previous value.
   */
  private var currentContent: Transferable? = null

  /**
   * True only inside setContentToModel, so the content listener ignores the echo of this manager's
   * own write.
   */
  @ApiStatus.Internal
  var localUpdate = false

  private fun connect(model: ClipboardModel, lifetime: Lifetime) {
    PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, model)

    // Null values, such as the one set in lostOwnership, never reach this handler.
    model.content.adviseNotNull(lifetime) {
      if (!localUpdate) {
        LOG.debug("received content from host")
        setContents(StringSelection(it.text), updateModel = false)
      }
    }

    // Assigns only if the lifetime is still alive and resets to null when it terminates.
    lifetime.bracketIfAlive({ this.model = model }, { this.model = null })
  }

  private fun syncClipboard() {
    ThreadingAssertions.assertEventDispatchThread()
    LOG.debug("sync requested")

    // Content marked internal came from setContents here and is already current; with no model,
    // null != true still reads the clipboard but the write is dropped.
    if (model?.content?.value?.internal != true) {
      val content = ClipboardSynchronizer.getInstance().getContents()
      setContentToModel(content, isInternal = false)
      LOG.debug("sync performed")
    }
  }

  override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {
    super.lostOwnership(clipboard, contents)
    model?.content?.set(null)
    LOG.debug("lostOwnership")
  }

  override fun setContents(content: Transferable) {
    LOG.debug("setContents")
    setContents(content, updateModel = true)
  }

  private fun setContents(content: Transferable, updateModel: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    val oldContent = currentContent
    currentContent = content
    // This manager is passed as owner, so losing the system clipboard later triggers
    // lostOwnership.
    ClipboardSynchronizer.getInstance().setContent(content, this)
    if (updateModel) {
      setContentToModel(content, isInternal = true)
    }
    fireContentChanged(oldContent, content)
  }

  private fun setContentToModel(t: Transferable?, isInternal: Boolean) {
    // A null transferable or one without string content sends "" to the model.
    val text = t?.let { LocalCopyPasteManager.getStringContent(it) } ?: ""
    // A nested call while a write is in progress fails with IllegalArgumentException.
    require(!localUpdate)
    try {
      localUpdate = true
      model?.content?.set(ClipboardContent(text, isInternal))
    } finally {
      localUpdate = false
    }
  }

  override fun getAllContents(): Array<Transferable> {
    // The array has one element, or none when contents is null.
    contents?.let {
      return arrayOf(it)
    }
    return arrayOf()
  }

  /**
   * These stack and kill-ring overrides are no-ops; removeIf always reports false.
   */
  override fun stopKillRings() {
  }

  override fun stopKillRings(document: Document) {
  }

  override fun removeContent(t: Transferable?) {
  }

  override fun removeIf(predicate: Predicate<in Transferable>): Boolean {
    return false
  }

  override fun moveContentToStackTop(t: Transferable?) {
  }

  class ClipboardModelExtListener : RootExtListener<ClipboardModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ClipboardModel) {
      // The cast in instance throws if the current manager is another type.
      instance.connect(model, lifetime)
    }
  }

  class MyActionExecutionListener : FrontendActionExecutionListener {
    override fun beforeActionExecutedOnBackend(frontendActionIds: List<String>) {
      // tryGetInstance yields null for other manager types, so no sync happens.
      tryGetInstance()?.syncOnAction(frontendActionIds)
    }
  }

  private fun syncOnAction(actionIds: List<String>) {
    if (actionIds.any { isClipboardPasteAction(it) }) {
      syncClipboard()
    }
  }

  fun syncOnKeyEvent(keyEvent: KeyEvent) {
    if (isClipboardPasteEvent(keyEvent)) {
      syncClipboard()
    }
  }

  private fun isClipboardPasteEvent(keyEvent: KeyEvent): Boolean {
    // Events without a default keystroke are never treated as paste.
    val defaultKeyStroke = KeyStrokeAdapter.getDefaultKeyStroke(keyEvent) ?: return false
    val activeKeymap = KeymapManager.getInstance().activeKeymap
    val actionIds = activeKeymap.getActionIds(defaultKeyStroke)
    return actionIds.any { isClipboardPasteAction(it) }
  }
}
