// Stand-in for the protocol-side sync tracing: the kinds of rebase session.
package com.jetbrains.rd.tracing

object SyncEventsLogger {
  enum class RebaseSessionType { BACKEND_CHANGE }
}
