// Plain stand-in for the IDE platform host: an editor's own markup model. Its traffic light (the
// analysis status icon) is not drawn; each repaint is counted.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.markup.MarkupModel

class EditorMarkupModelImpl : MarkupModel() {
  var trafficLightRepaints = 0
    private set

  fun repaintTrafficLightIcon() {
    trafficLightRepaints++
  }
}
