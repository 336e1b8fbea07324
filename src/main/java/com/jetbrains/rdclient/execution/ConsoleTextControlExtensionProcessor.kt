/*
 * Turns an existing text-control editor into a frontend console when its model carries a console
 * extension of the ConsoleViewImpl kind. It filters the extensions, warns on duplicates or a
 * missing project, builds a FrontendConsoleViewImpl around the editor with a fixed console state,
 * lifts the document's cyclic buffer limit and disposes the view when the given lifetime
 * terminates.
 */
package com.jetbrains.rdclient.execution

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.ConsoleTextControlExtension
import com.jetbrains.rd.ide.model.TextControlConsoleInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.extensionProcessors.TextControlExtensionProcessor

class ConsoleTextControlExtensionProcessor : TextControlExtensionProcessor {
  companion object {
    internal val logger = logger<ConsoleTextControlExtensionProcessor>()
  }

  override fun process(
    editor: Editor,
    textControlToSubscribe: TextControlModel,
    appSession: ClientAppSession,
    lifetime: Lifetime,
    actualTextControlId: TextControlId,
  ) {
    val consoleExtensions = textControlToSubscribe.extensions.filterIsInstance<ConsoleTextControlExtension>()

    if (consoleExtensions.isEmpty()) {
      return
    }

    if (consoleExtensions.size > 1) {
      logger.warn("Expected only one ConsoleTextControlExtension, got: ${consoleExtensions.size}\n\t" +
                  " textControlId=${actualTextControlId.toDebugString()}\n\t" +
                  " editor=${editor}\n\t" +
                  " extensions=${consoleExtensions}")
    }

    // With several console extensions, only the first is used, after the warning above.
    val consoleInfo = consoleExtensions[0].consoleInfo

    // Other console info kinds get no console view.
    if (consoleInfo != TextControlConsoleInfo.ConsoleViewImpl) return

    val project = editor.project

    if (project == null) {
      logger.warn("Project must not be null for the console editor for ${actualTextControlId.toDebugString()}")
      return
    }

    val frontendConsoleView = FrontendConsoleViewImpl(
      project,
      object : ConsoleState() {
        // This state always reports running, and attaching or disposing returns the same state, so
        // the view's state never changes.
        override fun isRunning(): Boolean = true
        override fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
        override fun dispose(): ConsoleState = this
      },
      editor as EditorEx,
    )

    frontendConsoleView.component // initialize the component

    with(frontendConsoleView.editor) {
      // no cyclic buffer limit for the console document
      document.setCyclicBufferSize(0)
    }

    // Disposal is tied to the subscription lifetime, so the console view lives exactly as long as
    // this text control subscription.
    lifetime.onTermination {
      logger.info("Releasing console for editor: ${actualTextControlId.toDebugString()}")
      Disposer.dispose(frontendConsoleView)
    }
  }
}
