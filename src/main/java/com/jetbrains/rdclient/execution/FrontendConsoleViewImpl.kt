/*
 * Adapts ConsoleViewImpl to reuse a given editor, with undo disabled and console setup applied,
 * and skips hyperlink and folding rehighlighting. A document listener decides before each change
 * whether to follow the end and, after it, schedules a scroll on the event thread.
 */
package com.jetbrains.rdclient.execution

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication

internal class FrontendConsoleViewImpl(project: Project,
                                       consoleState: ConsoleState,
                                       private val editor: EditorEx,
) : ConsoleViewImpl(project, GlobalSearchScope.allScope(project), false, consoleState, true) {
  override fun doCreateConsoleEditor(): EditorEx {
    UndoUtil.disableUndoFor(editor.document)
    ConsoleViewUtil.setupConsoleEditor(editor, true, false)
    return editor
  }

  override fun rehighlightHyperlinksAndFoldings() {
    // intentionally left empty
  }

  // keeps the editor scrolled to the end when text is appended at the end
  init {
    editor.document.addDocumentListener(object : DocumentListener {
      var shouldStickToEnd = false
      override fun beforeDocumentChange(event: DocumentEvent) {
        ThreadingAssertions.assertEventDispatchThread()
        // A change starting before the end is not an append: in a 10-character document, an edit
        // at offset 5 clears the flag, while one at offset 10 does not.
        if (event.offset < event.document.textLength) {
          shouldStickToEnd = false
          return
        }
        // myCancelStickToEnd vetoes sticking for one append only, since it is reset right after.
        shouldStickToEnd = !myCancelStickToEnd && isStickingToEnd(editor)
        myCancelStickToEnd = false
      }

      override fun documentChanged(event: DocumentEvent) {
        // Inserting 3 characters at offset 10 of a 10-character document gives 10 + 3 = 13, which
        // is not less than 13, so it counts as an append.
        if (event.offset + event.newLength < event.document.textLength) {
          // editing somewhere in the middle
          shouldStickToEnd = false
          return
        }

        // The flag is read when the deferred task runs, so a middle edit that lands before then
        // cancels the scroll.
        getApplication().invokeLater {
          if (shouldStickToEnd) {
            scrollToEnd()
            shouldStickToEnd = false
          }
        }
      }
    })
  }
}
