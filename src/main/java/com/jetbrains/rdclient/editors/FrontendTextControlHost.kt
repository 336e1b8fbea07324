package com.jetbrains.rdclient.editors

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.textControlsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.highlighters.inlays.MyPushToHintDispatcher
import com.jetbrains.rdclient.daemon.highlighters.inlays.PushToHintSettingsHost
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.document.setTextControlId
import com.jetbrains.rdclient.editors.extensionProcessors.TextControlExtensionProcessor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** The push-to-hint dispatcher of an editor bound to a text control. */
internal val PUSH_TO_HINT_DISPATCHER = Key<MyPushToHintDispatcher>("MyPushToHintDispatcher")

/** Hears that an editor was bound to a backend text control, for the binding's [lifetime]. */
interface FrontendTextControlHostListener {
  fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor)
}

/**
 * Binds an editor to each text control the backend opens, until the text control goes: the editor
 * shows the text control's document in its project, detects push-to-hint, and the registered
 * extension processors and listeners are told.
 */
class FrontendTextControlHost(private val session: ClientAppSession) {
  companion object {
    private val LOG = logger<FrontendTextControlHost>()
    private val PROCESSORS = ExtensionPointName<TextControlExtensionProcessor>("com.intellij.rdclient.textControlExtensionProcessor")
    private val LISTENERS = ExtensionPointName<FrontendTextControlHostListener>("com.intellij.rdclient.textControlHostListener")

    fun getInstance(session: ClientAppSession): FrontendTextControlHost = session.service()
  }

  private val editors = ConcurrentHashMap<TextControlId, Editor>()

  /** Held while an editor is released, so that what the release ends does not close it again. */
  val editorIsReleasingLock = AtomicBoolean()

  init {
    FrontendMarkupHost.getInstance(session)
    val protocol = session.getProtocol()
    protocol.textControlsModel.textControls.view(protocol.lifetime, ::bind)
  }

  fun getEditor(id: TextControlId): Editor? = editors[id]

  private fun bind(lifetime: Lifetime, id: TextControlId, model: TextControlModel) {
    val document = FrontendDocumentHost.getInstance(session).getSynchronizer(id.documentId)?.document
    val project = (session as FrontendAppSessionImpl).projectSessions[id.projectId]?.project
    if (document == null || project == null) return LOG.warn("No document or project for ${id.toDebugString()}")

    val editor = EditorImpl(document, project)
    editor.setTextControlId(id)
    editors[id] = editor
    val binding = lifetime.createNested()
    lifetime.onTermination {
      editorIsReleasingLock.set(true)
      try {
        binding.terminate()
        editors.remove(id)
        editor.setTextControlId(null)
      }
      finally {
        editorIsReleasingLock.set(false)
      }
    }
    val pushToHint = MyPushToHintDispatcher(editor, logger<MyPushToHintDispatcher>(), service<PushToHintSettingsHost>())
    editor.putUserData(PUSH_TO_HINT_DISPATCHER, pushToHint)
    IdeEventQueue.getInstance().addDispatcher(pushToHint, Disposer.newDisposable().also { binding.onTermination { Disposer.dispose(it) } })
    FrontendMarkupHost.getInstance(session).bindEditor(binding, editor, model)
    PROCESSORS.extensionList.forEach { it.process(editor, model, session, binding, id) }
    LISTENERS.extensionList.forEach { it.editorBound(binding, session, id, model, editor) }
  }
}
