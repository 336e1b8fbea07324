package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RpcTimeouts

/**
 * Starts the call and waits for its answer; on the EDT the protocol's events keep running meanwhile.
 * A failed or cancelled call, or one unanswered within [timeouts], gives null.
 */
fun <Req, Res> RdCall<Req, Res>.callSynchronously(request: Req, protocol: Protocol, timeouts: RpcTimeouts): Res? {
  val result = start(protocol.lifetime, request).result
  val deadline = System.currentTimeMillis() + timeouts.errorAwaitTimeMs
  pumpMessages { result.value != null || System.currentTimeMillis() > deadline }
  return (result.value as? RdTaskResult.Success)?.value
}
