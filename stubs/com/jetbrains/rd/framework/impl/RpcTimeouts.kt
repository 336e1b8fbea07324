// Small working replacement for the protocol framework: how long a blocking call waits.
package com.jetbrains.rd.framework.impl

class RpcTimeouts(val errorAwaitTimeMs: Long) {
  companion object {
    val default = RpcTimeouts(3000)
  }
}
