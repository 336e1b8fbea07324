/*
 * When an editor is bound to a text control, this listener finds the markup model for the
 * control's project and keeps the editor's traffic-light icon and error stripe repainted.
 * Highlighter changes and daemon state changes only emit Unit into a one-slot shared flow that
 * drops older values. A coroutine tied to the binding lifetime debounces those signals, reads the
 * cached PSI file under a read action, and repaints on the EDT. The collector and every listener
 * registration share the same lifetime, so they all stop when the binding ends.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.daemon.impl.ErrorStripeUpdateManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorMarkupModelImpl
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

internal class FrontendErrorStripeListener : FrontendTextControlHostListener {
  @OptIn(FlowPreview::class)
  override fun editorBound(lifetime: Lifetime, appSession: ClientAppSession, textControlId: TextControlId, editorModel: TextControlModel, editor: Editor) {
    val synchronizer = FrontendDocumentHost.getInstance(appSession).getSynchronizer(textControlId.documentId)
    // With no synchronizer for the document there is nothing to observe, so the method returns
    // without registering anything.
    val documentModel = synchronizer?.modelDocument ?: return
    // singleOrNull yields null when no markup entry matches the project id or when more than one
    // does, so either case also ends setup without listening.
    val markupModel = documentModel.markups
                        .asSequence()
                        .filter { it.key.projectId == textControlId.projectId }
                        .map { it.value }
                        .singleOrNull() as? RdMarkupModel
                      ?: return

    val editorMarkup = editor.markupModel as EditorMarkupModelImpl
    val project = editor.project ?: return
    // Markup and daemon state changes are coalesced into debounced repaints of the error stripe
    val flow = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Because the collector runs in the lifetime's coroutine scope, it is cancelled together with
    // the editor binding.
    lifetime.coroutineScope.launch {
      flow
        .debounce(50.milliseconds)
        .collectLatest {
          // Exceptions from a single repaint are logged instead of propagated, so later signals
          // are still collected.
          LOG.runAndLogException {
            val psiFile = readAction {
              val documentManager = PsiDocumentManager.getInstance(project)
              // The cached lookup never builds PSI; the repaint goes on without one.
              documentManager.getCachedPsiFile(editor.document)
            }

            // Both repaint calls work on Swing components, so they run on the EDT.
            withContext(Dispatchers.EDT) {
              LOG.trace { "Repainting traffic light because of daemon status change to $it" }
              editorMarkup.repaintTrafficLightIcon()
              ErrorStripeUpdateManager.getInstance(project).launchRepaintErrorStripePanel(editor, psiFile)
            }
          }
        }
    }

    val listener = object : FrontendMarkupAdapterListener {
      override fun afterAdded(highlighter: RangeHighlighterEx) {
        // With a one-slot buffer and DROP_OLDEST, tryEmit never suspends or fails, so markup
        // callbacks return at once.
        flow.tryEmit(Unit)
      }

      override fun afterUpdated(highlighter: RangeHighlighterEx) {
        flow.tryEmit(Unit)
      }

      override fun afterRemoved(highlighter: RangeHighlighterEx) {
        flow.tryEmit(Unit)
      }

      override fun afterBulkAdd(highlighters: List<RangeHighlighterEx>) {
        flow.tryEmit(Unit)
      }

      override fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleOrColorChanged: Boolean) {
        flow.tryEmit(Unit)
      }

      override fun attributesChanged(highlighter: RangeHighlighterEx, renderersChanged: Boolean, fontStyleChanged: Boolean, foregroundColorChanged: Boolean) {
        flow.tryEmit(Unit)
      }
    }

    FrontendMarkupHost.getMarkupContributor(project, editor.document)?.markupAdapter?.addListener(lifetime, listener)
    // The listener is also attached to the contributor of each markup the editor model exposes,
    // and that registration ends with the markup's own lifetime.
    editorModel.markup.view(lifetime) { markupLt, _ ->
      FrontendMarkupHost.getMarkupContributor(editor)?.markupAdapter?.addListener(markupLt, listener)
    }
    // Daemon state changes feed the same flow, so status changes without highlighter edits still
    // refresh the traffic light.
    markupModel.daemon.state.advise(lifetime) {
      flow.tryEmit(Unit)
    }
  }

  companion object {
    val LOG = logger<FrontendErrorStripeListener>()
  }
}
