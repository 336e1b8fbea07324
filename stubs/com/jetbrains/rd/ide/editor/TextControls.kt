// Small working replacement for the protocol-side editor utilities: a text control's markup and
// its printed form.
package com.jetbrains.rd.ide.editor

import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.reactive.Property

val TextControlModel.markup: Property<RdMarkupModelBase> get() = markupModel

fun TextControlId.toDebugString(): String = "text control of document #${documentId.id} in ${projectId.name}"
