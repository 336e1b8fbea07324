// Small stand-in for the protocol model: the clipboard shared by the frontend and the backend, a
// root model; content copied in the frontend is marked internal.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.Property

data class ClipboardContent(val text: String, val internal: Boolean)

class ClipboardModel {
  val content = Property<ClipboardContent?>(null)
}

val Protocol.clipboardModel: ClipboardModel
  get() = getOrCreateExtension(ClipboardModel::class.java) { ClipboardModel() }
