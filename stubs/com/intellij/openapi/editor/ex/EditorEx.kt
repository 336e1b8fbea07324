// Plain stand-in for the IDE platform host: the extended editor interface, with its scrolling.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollingModel

interface EditorEx : Editor {
  val scrollingModel: ScrollingModel
}
