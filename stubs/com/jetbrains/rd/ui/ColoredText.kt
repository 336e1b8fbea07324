// Small working replacement for the protocol-side UI helpers: a coloured text split into its
// plain part and its gray part.
package com.jetbrains.rd.ui

import com.jetbrains.rd.ide.model.RdColoredText

fun splitByGrayColor(text: List<RdColoredText>): Pair<String, String> {
  val (gray, plain) = text.partition { it.isGray }
  return plain.joinToString("") { it.text } to gray.joinToString("") { it.text }
}
