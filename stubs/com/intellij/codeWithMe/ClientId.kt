// Plain stand-in for the IDE platform host: the id of a client of the IDE. The stand-in serves one
// local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val current = ClientId("local")
  }
}
