// Plain stand-in for the IDE platform host: the tabs' property names.
package com.intellij.ui.tabs.impl

class JBTabsImpl {
  companion object {
    const val PINNED = "pinned"
  }
}
