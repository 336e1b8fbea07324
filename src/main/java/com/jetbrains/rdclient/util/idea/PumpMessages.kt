package com.jetbrains.rdclient.util.idea

import java.awt.EventQueue
import java.awt.Toolkit
import javax.swing.Timer

/**
 * Waits until [condition] holds. On the EDT it keeps dispatching UI events meanwhile, since what
 * the condition waits for may be queued there.
 */
fun pumpMessages(condition: () -> Boolean) {
  if (!EventQueue.isDispatchThread()) {
    while (!condition()) Thread.sleep(1)
    return
  }
  if (condition()) return
  val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  val timer = Timer(1) { if (condition()) loop.exit() }
  timer.start()
  loop.enter()
  timer.stop()
}
