// Small working replacement for the protocol-side editor utilities: file editor ids in print.
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId

fun RdFileEditorCompositeId.toDebugString(): String = "composite #$id of ${fileId.path}"

fun RdFileEditorId.toDebugString(): String = "editor #$index of ${compositeId.toDebugString()}"
