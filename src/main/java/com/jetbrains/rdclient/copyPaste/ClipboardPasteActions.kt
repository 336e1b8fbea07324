package com.jetbrains.rdclient.copyPaste

import com.intellij.openapi.actionSystem.IdeActions

/** The actions that paste from the system clipboard. */
val clipboardPasteActionIds = listOf(IdeActions.ACTION_PASTE, IdeActions.ACTION_EDITOR_PASTE)

fun isClipboardPasteAction(actionId: String): Boolean = actionId in clipboardPasteActionIds
