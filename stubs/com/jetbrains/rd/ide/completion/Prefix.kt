// Small working replacement for the protocol-side completion code: the prefix a lookup holds.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl

fun LookupImpl.getPrefix(): String = prefixText
