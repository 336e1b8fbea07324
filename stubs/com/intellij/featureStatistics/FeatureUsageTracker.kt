// Plain stand-in for the IDE platform host: the usage statistics of features, counted in memory.
package com.intellij.featureStatistics

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

class FeatureUsageTracker {
  companion object {
    @JvmStatic
    fun getInstance(): FeatureUsageTracker = ApplicationManager.getApplication().service()
  }

  /** How often each feature was used. */
  val usage = ConcurrentHashMap<String, Int>()

  fun triggerFeatureUsed(featureId: String) {
    usage.merge(featureId, 1, Int::plus)
  }
}
