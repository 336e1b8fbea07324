// Plain stand-in for the IDE platform host: an action and the event it is updated and performed
// with.
package com.intellij.openapi.actionSystem

import java.awt.event.InputEvent

abstract class AnAction {
  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val inputEvent: InputEvent? = null,
) {
  companion object {
    @JvmStatic
    fun createEvent(dataContext: DataContext, presentation: Presentation, place: String, uiKind: ActionUiKind, inputEvent: InputEvent?) =
      AnActionEvent(dataContext, presentation, place, inputEvent)

    @JvmStatic
    fun createFromAnAction(action: AnAction, inputEvent: InputEvent?, place: String, dataContext: DataContext) =
      AnActionEvent(dataContext, Presentation(), place, inputEvent)
  }
}
