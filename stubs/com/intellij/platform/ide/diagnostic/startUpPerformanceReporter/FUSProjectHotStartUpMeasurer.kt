// Plain stand-in for the IDE platform host: start-up usage statistics; the stand-in sends none, so
// reports end here.
package com.intellij.platform.ide.diagnostic.startUpPerformanceReporter

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object FUSProjectHotStartUpMeasurer {
  fun getContextElementToPass(): CoroutineContext = EmptyCoroutineContext

  fun firstOpenedEditor(file: VirtualFile, project: Project) = Unit

  fun reportNoMoreEditorsOnStartup(timeMillis: Long) = Unit
}
