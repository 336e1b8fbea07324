// Plain stand-in for the IDE platform host: the stand-in cancels no blocking work, so the block
// simply runs.
package com.intellij.openapi.progress

object Cancellation {
  fun <T> executeInNonCancelableSection(action: () -> T): T = action()
}
