// Plain stand-in for the IDE platform host: the application listener told when the application
// has started.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  companion object {
    @JvmField
    val TOPIC = Topic.create("Application lifecycle notifications", AppLifecycleListener::class.java)
  }

  fun appStarted()
}
