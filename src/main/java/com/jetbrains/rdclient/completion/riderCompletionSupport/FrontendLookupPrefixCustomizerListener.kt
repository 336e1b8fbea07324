/*
 * Before a completion item is inserted, replaces the lookup's prefix with the identifier text that
 * currently ends at the caret. This applies only to lookups flagged as Rider lookups. A listener
 * is attached to each newly active lookup, and the caret prefix is found using the patterns from
 * ClientCompletionSupport.
 */
package com.jetbrains.rdclient.completion.riderCompletionSupport

import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.rd.util.userData
import com.jetbrains.rd.ide.completion.getPrefix
import com.jetbrains.rdclient.editors.getPsiFile

/**
 * Stored in the lookup's user data; null and false both leave the lookup untouched by the listener
 * below.
 */
var LookupImpl.isRiderLookup: Boolean? by userData()

class FrontendLookupPrefixCustomizerListener : LookupManagerListener {
    override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
        if (newLookup != null) {
            newLookup.addLookupListener(object : LookupListener{
                override fun beforeItemSelected(event: LookupEvent): Boolean {
                    val lookupImpl = event.lookup as? LookupImpl ?: return true
                    if (lookupImpl.isRiderLookup != true) return true

                    val curPrefix = getIdentifierPrefix(event.lookup.editor)
                    val lookupPrefix = lookupImpl.getPrefix()
                    // Truncates once per character of the old prefix, emptying it: for "fo", two
                    // calls leave "". Appending each character of a caret prefix of "foo" then
                    // gives "foo".
                    for (i in lookupPrefix)
                        lookupImpl.truncatePrefix(false, 0, false)

                    curPrefix.forEach {lookupImpl.appendPrefix(it, false) }
                    // Selection always proceeds; this listener only adjusts the prefix.
                    return true
                }
            })
        }
    }

    private fun getIdentifierPrefix(editor: Editor): String {
        val doc = editor.document
        val psiFile = editor.getPsiFile()
        // checkNotNull throws IllegalStateException when the editor has no PSI file.
        checkNotNull(psiFile) { "cannot get psi file when completing item" }
        // The primary caret offset serves as both the scan position and the completion offset
        // passed to the pattern helpers.
        return CompletionUtil.findIdentifierPrefix(doc,
            editor.caretModel.primaryCaret.offset,
            ClientCompletionSupport.instance.getIdentifierPart(psiFile, editor.caretModel.primaryCaret.offset, doc, editor.caretModel.primaryCaret.offset),
            ClientCompletionSupport.instance.getIdentifierStart(psiFile, editor.caretModel.primaryCaret.offset, doc, editor.caretModel.primaryCaret.offset)
        )
    }
}
