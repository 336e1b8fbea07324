/*
 * Supplies the character patterns that mark where an identifier starts and which characters can
 * continue it, used when completing inside a PSI element. Both lookups ask the CompletionHelper
 * extensions for the element's language, including those registered for any language, in order,
 * and return the first non-null pattern. It is obtained as a service through instance.
 */
package com.jetbrains.rdclient.completion.riderCompletionSupport

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.jetbrains.rdclient.completion.riderCompletionSupport.helpers.CompletionHelper

open class ClientCompletionSupport {

    companion object {
        @JvmStatic
        val instance: ClientCompletionSupport
            get() = service()

    }

    /**
     * Extension point that completion helpers register under, keyed by language.
     */
    private val HELPERS = LanguageExtension<CompletionHelper>("com.intellij.rdclient.rider.completion.helper")

    fun getIdentifierStart(element: PsiElement, offset: Int, document: Document, completionOffset: Int): ElementPattern<Char> {
        for (helper in HELPERS.allForLanguageOrAny(element.language)) {
            val identifierStartPattern = helper.getIdentifierStart(offset, document, element, completionOffset)
            if (identifierStartPattern != null)
                return identifierStartPattern
        }
        // Reached when no helper is registered or every helper returned null; error throws
        // IllegalStateException.
        error("no suitable completion helper was found!")
    }

    fun getIdentifierPart(element: PsiElement, offset: Int, document: Document, completionOffset: Int): ElementPattern<Char> {
        for (helper in HELPERS.allForLanguageOrAny(element.language)) {
            val identifierPartPattern = helper.getIdentifierPart(offset, document, element, completionOffset)
            if (identifierPartPattern != null)
                return identifierPartPattern
        }
        error("no suitable completion helper was found!")
    }
}
