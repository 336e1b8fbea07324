// Plain stand-in for the IDE platform host: the application, started with the plug-in's
// descriptor, and its static accessor.
package com.intellij.openapi.application

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.components.ComponentManagerImpl
import javax.swing.SwingUtilities

class Application(descriptor: PluginDescriptor, val isUnitTestMode: Boolean)
  : ComponentManagerImpl(descriptor, descriptor.applicationListeners) {
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("The application is not started")

  /**
   * Starts the application with the plug-in descriptor read from META-INF/plugin.xml and tells
   * its lifecycle listeners.
   */
  @JvmStatic
  fun start(isUnitTestMode: Boolean = false): Application =
    Application(PluginDescriptor.load(), isUnitTestMode).also {
      application = it
      it.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appStarted()
    }
}
