// Plain stand-in for the IDE platform host: how highlighted text is drawn; kept, never drawn.
package com.intellij.openapi.editor.markup

import java.awt.Color

enum class EffectType { ROUNDED_BOX, WAVE_UNDERSCORE }

enum class HighlighterTargetArea { EXACT_RANGE }

class TextAttributes {
  private val effects = LinkedHashMap<EffectType, Color>()

  fun withAdditionalEffect(effectType: EffectType, color: Color) {
    effects[effectType] = color
  }
}
