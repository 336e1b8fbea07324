/*
 * Checks how selecting a lookup item changes the lookup's prefix, depending on the lookup's
 * isRiderLookup flag. The select helper builds a document, binds it to a language when one is
 * given, puts the caret at the end of the text, shows a lookup with the prefix "fo", finishes it
 * and returns the prefix text that results.
 */
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.ProjectImpl
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdclient.completion.riderCompletionSupport.isRiderLookup
import com.jetbrains.rdclient.testFramework.HostFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FrontendLookupPrefixCustomizerListenerTest {
  /**
   * Reading HostFixture.application makes sure the application exists before the project is built.
   * The value it returns is not used.
   */
  private val project = HostFixture.application.let { ProjectImpl("completion") }

  /** Shows a lookup holding "fo" after [text] in a file of [language] and selects an item. */
  private fun select(text: String, language: Language?, flagged: Boolean?): String {
    val document = Document(text)
    language?.let { PsiDocumentManager.getInstance(project).documentLanguages[document] = it }
    val editor = EditorImpl(document, project).apply { caretModel.moveToOffset(text.length) }
    val lookup = LookupImpl(editor, "fo").apply { isRiderLookup = flagged }
    lookup.show()
    assertTrue(lookup.finishLookup())
    return lookup.prefixText
  }

  @Test
  fun `a flagged lookup's prefix becomes the identifier typed before the caret, others are left alone`() {
    val csharp = Language("C#")
    // With the caret after "x = @foo", the flagged lookup's prefix grows from "fo" to "@foo",
    // leading @ included. A null or false flag keeps "fo".
    assertEquals("@foo", select("x = @foo", csharp, true))
    assertEquals("fo", select("x = @foo", csharp, null))
    assertEquals("fo", select("x = @foo", csharp, false))
  }

  @Test
  fun `selecting in a file no completion helper serves fails`() {
    // With no language bound to the document, finishing a flagged lookup throws instead of
    // returning a prefix.
    val error = assertThrows<IllegalStateException> { select("x = @foo", null, true) }
    assertEquals("no suitable completion helper was found!", error.message)
  }
}
