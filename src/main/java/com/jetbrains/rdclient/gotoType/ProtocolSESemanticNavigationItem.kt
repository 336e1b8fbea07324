/*
 * Declares a navigation item type with no behavior of its own: every constructor argument goes
 * unchanged to ProtocolSENavigationItem, so all behavior comes from that superclass.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup

/**
 * The virtual file may be null and is forwarded as is; none of the parameters is a val, so this
 * class keeps no properties of its own.
 */
class ProtocolSESemanticNavigationItem(myProject: Project,
                                       gotoHostPopup: GotoPopupSession,
                                       searchPopup: SearchPopup,
                                       pattern: String,
                                       searchItemData: SearchItemData,
                                       vFile: VirtualFile?,
                                       rendererData: ProtocolNavigationItemRendererData)
  : ProtocolSENavigationItem(myProject, gotoHostPopup, searchPopup, pattern, searchItemData, vFile, rendererData)
