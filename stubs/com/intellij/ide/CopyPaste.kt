// Plain stand-in for the IDE platform host: the client's copy-paste manager, the local one over the
// system clipboard, and the system clipboard, kept in memory as tests run headless.
package com.intellij.ide

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.util.function.Predicate

interface ClientCopyPasteManager {
  companion object {
    /** The manager of the current client; the stand-in serves one local client. */
    fun getCurrentInstance(): ClientCopyPasteManager = service()
  }

  fun setContents(content: Transferable)

  fun getAllContents(): Array<Transferable>

  fun stopKillRings()

  fun stopKillRings(document: Document)

  fun removeContent(t: Transferable?)

  fun removeIf(predicate: Predicate<in Transferable>): Boolean

  fun moveContentToStackTop(t: Transferable?)
}

abstract class LocalCopyPasteManager : ClientCopyPasteManager, ClipboardOwner {
  companion object {
    @JvmStatic
    fun getStringContent(content: Transferable): String? =
      if (content.isDataFlavorSupported(DataFlavor.stringFlavor)) content.getTransferData(DataFlavor.stringFlavor) as String else null
  }

  val contents: Transferable?
    get() = ClipboardSynchronizer.getInstance().getContents()

  /** The system clipboard holds the contents, so there is nothing to let go of here. */
  override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {}

  /** Nothing in the stand-in listens to content changes. */
  protected fun fireContentChanged(oldTransferable: Transferable?, newTransferable: Transferable?) {}
}

/** The system clipboard: an owner that is replaced loses ownership, told later on the EDT. */
class ClipboardSynchronizer {
  companion object {
    @JvmStatic
    fun getInstance(): ClipboardSynchronizer = service()
  }

  private val clipboard = Clipboard("system")

  fun getContents(): Transferable? = clipboard.getContents(this)

  fun setContent(content: Transferable, owner: ClipboardOwner) = clipboard.setContents(content, owner)
}
