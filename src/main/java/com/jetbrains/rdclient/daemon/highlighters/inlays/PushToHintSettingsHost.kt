package com.jetbrains.rdclient.daemon.highlighters.inlays

import com.intellij.openapi.components.Service

/** The user's setting whether a Ctrl double tap in an editor pushes hints into view. */
@Service(Service.Level.APP)
class PushToHintSettingsHost {
  @Volatile
  var enabled = true

  fun isEnabled() = enabled
}
