// Small working replacement for the protocol-side document utilities: a document's markups.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.util.reactive.ViewableMap

val RdDocumentModel.markups: ViewableMap<RdMarkupKey, RdMarkupModelBase> get() = markupModels
