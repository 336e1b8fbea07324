package com.jetbrains.rdclient.completion

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost

/**
 * Expands the live templates the backend asks for in the frontend's editors.
 */
class FrontendLiveTemplateHost(private val session: ClientAppSession) {
  companion object {
    private val LOG = logger<FrontendLiveTemplateHost>()
  }

  /** Inserts [template] at the caret of the editor bound to [editorId] and puts the caret after it. */
  fun expandTemplate(editorId: TextControlId, template: String) {
    val editor = FrontendTextControlHost.getInstance(session).getEditor(editorId)
                 ?: return LOG.warn("No editor for ${editorId.toDebugString()} to expand a live template in")
    val offset = editor.caretModel.offset
    editor.document.replaceString(offset, offset, template)
    editor.caretModel.moveToOffset(offset + template.length)
  }
}
