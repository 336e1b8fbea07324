package com.jetbrains.rdclient.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

/**
 * The frontend's file for each file the backend names, the same one each time so that the file's
 * editors are found by it.
 */
class FrontendVirtualFileManager {
  companion object {
    fun getInstance(): FrontendVirtualFileManager = ApplicationManager.getApplication().service()
  }

  private val files = ConcurrentHashMap<RdFileId, VirtualFile>()

  fun getVirtualFile(id: RdFileId): VirtualFile? = files.computeIfAbsent(id) { VirtualFile(it.path) }
}
