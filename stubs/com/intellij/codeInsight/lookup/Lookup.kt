// Plain stand-in for the IDE platform host: the completion lookup as its listeners see it.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import com.intellij.util.messages.Topic

interface Lookup {
  val editor: Editor

  fun addLookupListener(listener: LookupListener)
}

class LookupEvent(val lookup: Lookup)

interface LookupListener {
  /** False vetoes the selection. */
  fun beforeItemSelected(event: LookupEvent): Boolean = true
}

interface LookupManagerListener {
  companion object {
    @JvmField
    val TOPIC = Topic.create("Active lookup", LookupManagerListener::class.java)
  }

  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)
}
