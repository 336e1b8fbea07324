// Small working replacement for the protocol framework: a coroutine dispatcher over a scheduler.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.threading.IScheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
  }
