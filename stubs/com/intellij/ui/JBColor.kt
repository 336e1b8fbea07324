// Plain stand-in for the IDE platform host: a colour of the UI theme; with no themes, one colour.
package com.intellij.ui

import java.awt.Color

class JBColor(rgb: Int) : Color(rgb) {
  companion object {
    @JvmField
    val RED = JBColor(0xFF0000)
    @JvmField
    val GREEN = JBColor(0x00FF00)
    @JvmField
    val BLUE = JBColor(0x0000FF)
    @JvmField
    val CYAN = JBColor(0x00FFFF)
  }
}
