// Plain stand-in for the IDE platform host: hears an editor gain or lose the focus.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor

interface FocusChangeListener {
  fun focusGained(editor: Editor)

  fun focusLost(editor: Editor)
}
