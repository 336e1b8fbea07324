package com.jetbrains.rdclient.gotoType

import com.intellij.navigation.ItemPresentation
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.splitByGrayColor
import javax.swing.Icon

class ProtocolItemPresentation(private val searchItemData: SearchItemData, override val presentableText: String) : ItemPresentation {
  override fun getIcon(open: Boolean): Icon? = searchItemData.iconId?.fromModel()
}

/** What the renderer shows after an item's text: the gray part of the backend's display text. */
class ProtocolNavigationItemRendererData(searchItemData: SearchItemData) {
  val location = splitByGrayColor(searchItemData.displayText).second
}

fun getProtocolNavigationName(searchItemData: SearchItemData): String = searchItemData.shortName
