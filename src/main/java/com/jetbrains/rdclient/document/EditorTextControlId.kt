package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

private val TEXT_CONTROL_ID = Key<TextControlId>("TextControlId")

/** The backend text control the editor is bound to, or null. */
fun Editor.getTextControlId(): TextControlId? = getUserData(TEXT_CONTROL_ID)

internal fun Editor.setTextControlId(id: TextControlId?) = putUserData(TEXT_CONTROL_ID, id)
