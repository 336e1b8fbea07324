// Plain stand-in for the IDE platform host: an editor's completion lookup with no window. It keeps
// the prefix typed into it and asks its listeners before an item is selected.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class LookupImpl(override val editor: Editor, prefix: String = "") : Lookup, UserDataHolderBase() {
  private val listeners = CopyOnWriteArrayList<LookupListener>()

  var prefixText: String = prefix
    private set

  override fun addLookupListener(listener: LookupListener) {
    listeners.add(listener)
  }

  fun truncatePrefix(preserveSelection: Boolean, hideOffset: Int, restartCompletion: Boolean) {
    prefixText = prefixText.dropLast(1)
  }

  fun appendPrefix(c: Char, restartCompletion: Boolean) {
    prefixText += c
  }

  /** Shows the lookup: it becomes the active one of the editor's project. */
  fun show() = editor.project!!.messageBus.syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(null, this)

  /** The user chooses the selected item; false when a listener vetoes it. */
  fun finishLookup(): Boolean {
    val event = LookupEvent(this)
    return listeners.map { it.beforeItemSelected(event) }.all { it }
  }
}
