// Small working replacement for the protocol-side action helpers: backend presentations applied
// to frontend ones, and ids of action lists.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.PresentationModel

val PresentationModel.isEnabled: Boolean get() = flags and 1 != 0

val PresentationModel.isVisible: Boolean get() = flags and 2 != 0

fun applyPresentationModel(action: AnAction?, presentation: Presentation, model: PresentationModel) {
  presentation.isEnabled = model.isEnabled
  presentation.isVisible = model.isVisible
  model.text?.let { presentation.text = it }
  model.description?.let { presentation.description = it }
}

/** One id for a list of action ids; the same list gives the same id. */
class CompositeActionId(private val ids: List<String>) {
  fun toStringActionId(): String = ids.joinToString("+")
}
