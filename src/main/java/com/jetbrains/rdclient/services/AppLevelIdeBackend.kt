/*
 * An application service, fetched with getInstance, that maps frontend action ids to backend ones,
 * and the mapping returns each id unchanged.
 */
package com.jetbrains.rdclient.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class AppLevelIdeBackend {
  companion object {
    fun getInstance(): AppLevelIdeBackend = ApplicationManager.getApplication().service()
  }

  /** The frontend mirrors backend actions under their own ids. */
  fun getBackendActionId(frontendActionId: String): String = frontendActionId
}
