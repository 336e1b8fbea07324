// Plain stand-in for the IDE platform host: notifications to the user, published on the
// application's message bus.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

class Notification(val groupId: String, val content: String)

fun interface Notifications {
  companion object {
    @JvmField
    val TOPIC = Topic.create("Notifications", Notifications::class.java)
  }

  fun notify(notification: Notification)

  object Bus {
    @JvmStatic
    fun notify(notification: Notification) = ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).notify(notification)
  }
}
