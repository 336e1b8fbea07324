/*
 * Tells a range highlighter carrying backend folding info apart from other highlighters.
 */
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rdclient.daemon.highlighters.foldings.getFoldingInfo

val RangeHighlighterEx.isBackendFolding: Boolean get() = getFoldingInfo() != null
