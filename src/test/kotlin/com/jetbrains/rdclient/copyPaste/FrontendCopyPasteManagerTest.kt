/*
 * Checks how the frontend copy-paste manager keeps the local clipboard and the protocol's
 * clipboard model in step. Content the backend sets on the model becomes the local contents. A
 * local copy is sent to the model once, marked true for local. Another application taking the
 * clipboard clears the model. Text copied elsewhere is pushed to the model only when a paste
 * happens, either through the host's Paste action or through Ctrl+V. An editor copy and Ctrl+C
 * leave the model as it is. Every call into the manager or the model runs on the EDT through
 * onEdt.
 */
package com.jetbrains.rdclient.copyPaste

import com.intellij.ide.ClipboardSynchronizer
import com.intellij.ide.LocalCopyPasteManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rdclient.testFramework.TestConnection
import com.jetbrains.rdclient.testFramework.dataContext
import com.jetbrains.rdclient.testFramework.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import javax.swing.JPanel

class FrontendCopyPasteManagerTest {
  private val connection = TestConnection()
  /**
   * The clipboard model is fetched on the EDT, like every other use of it in these tests.
   */
  private val model = onEdt { connection.protocol.clipboardModel }
  private val manager = FrontendCopyPasteManager.instance

  @AfterEach
  fun close() = connection.close()

  private fun copy(text: String) = StringSelection(text).also { onEdt { manager.setContents(it) } }

  /**
   * Takes clipboard ownership with an owner that does nothing, as a copy in another application
   * would.
   */
  private fun otherAppCopies(text: String) = onEdt { ClipboardSynchronizer.getInstance().setContent(StringSelection(text), ClipboardOwner { _, _ -> }) }

  /**
   * The event is sent with Ctrl held, so VK_V stands for Ctrl+V and VK_C stands for Ctrl+C.
   */
  private fun press(keyCode: Int) =
    onEdt { manager.syncOnKeyEvent(KeyEvent(JPanel(), KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED)) }

  @Test
  fun `backend text becomes the local contents, a local copy goes to the model once, losing ownership clears it`() {
    onEdt { model.content.set(ClipboardContent("from backend", false)) }
    assertEquals("from backend", LocalCopyPasteManager.getStringContent(manager.contents!!))
    val copied = copy("local")
    // The true flag marks content copied on the frontend. The backend content set above used
    // false.
    assertEquals(ClipboardContent("local", true), model.content.value)
    assertSame(copied, manager.contents)
    otherAppCopies("other")
    assertNull(model.content.value)
  }

  @Test
  fun `the host's paste or the paste key stroke first pushes text copied elsewhere, editor copy and other keys do not`() {
    val seen = ArrayList<Pair<String, ClipboardContent?>>()
    // Records each action the backend is asked to run, together with the model content at that
    // moment. This shows whether the text was pushed before the request arrived.
    connection.backend.onRequest(RdCallActionRequest::class.java) { seen.add(it.actionId to model.content.value); null }
    copy("local")
    press(KeyEvent.VK_V)
    assertEquals(ClipboardContent("local", true), model.content.value)
    otherAppCopies("elsewhere")
    val project = connection.openProject()
    val context = dataContext(PlatformDataKeys.PROJECT to project, PlatformDataKeys.EDITOR to EditorImpl(Document("text"), project))
    for (id in listOf(IdeActions.ACTION_EDITOR_COPY, IdeActions.ACTION_PASTE)) onEdt {
      ActionManagerImpl.doPerformActionOrShowPopup(ActionManager.getInstance().getAction(id)!!, AnActionEvent(context, Presentation(), "EditorPopup"), null)
    }
    // EditorCopy reaches the backend with the model still null, because the other application's
    // copy cleared it. Paste sees "elsewhere" already pushed, marked false.
    assertEquals(listOf("EditorCopy" to null, "Paste" to ClipboardContent("elsewhere", false)), seen)
    otherAppCopies("again")
    press(KeyEvent.VK_C)
    // Ctrl+C does not push, so the model still holds "elsewhere" rather than "again" until Ctrl+V.
    assertEquals("elsewhere", model.content.value?.text)
    press(KeyEvent.VK_V)
    assertEquals(ClipboardContent("again", false), model.content.value)
  }
}
