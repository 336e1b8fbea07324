// Plain stand-in for the IDE platform host: the kinds of console output, by name.
package com.intellij.execution.ui

class ConsoleViewContentType(val name: String) {
  companion object {
    val OUTPUT_TYPES = listOf("NORMAL_OUTPUT", "ERROR_OUTPUT", "SYSTEM_OUTPUT").map(::ConsoleViewContentType)
  }
}
