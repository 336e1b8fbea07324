package com.jetbrains.rdclient.copyPaste

import com.intellij.openapi.actionSystem.IdeActions

/** Whether the action pastes from the system clipboard. */
fun isClipboardPasteAction(actionId: String): Boolean =
  actionId == IdeActions.ACTION_PASTE || actionId == IdeActions.ACTION_EDITOR_PASTE
