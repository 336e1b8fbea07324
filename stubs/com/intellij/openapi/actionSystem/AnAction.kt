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
)
