package com.jetbrains.rdclient.completion.riderCompletionSupport.helpers

import com.intellij.openapi.editor.Document
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement

/** The characters identifiers start and go on with in the languages it is registered for; null when it cannot tell. */
interface CompletionHelper {
    fun getIdentifierStart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char>?

    fun getIdentifierPart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char>?
}

/** C# identifiers, including verbatim (`@class`) and preprocessor (`#region`) words. */
class CSharpCompletionHelper : CompletionHelper {
    override fun getIdentifierStart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char> =
        CustomCharPattern.customCharacter().csharpIdentifierStart()

    override fun getIdentifierPart(offset: Int, document: Document, element: PsiElement, completionOffset: Int): ElementPattern<Char> =
        CustomCharPattern.customCharacter().csharpIdentifierPart()
}
