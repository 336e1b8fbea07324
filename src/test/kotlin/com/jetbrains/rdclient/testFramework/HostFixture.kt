package com.jetbrains.rdclient.testFramework

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/**
 * Boots the stand-in host with the plug-in's descriptor once for all tests.
 */
object HostFixture {
  val application: Application by lazy { ApplicationManager.start(isUnitTestMode = true) }
}
