// Plain stand-in for the IDE platform host: how an item shows in a list, and the contributors of
// the "go to" popups, registered in plugin.xml, which give the names for the popup's pattern and
// the items of each name.
package com.intellij.navigation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

interface ItemPresentation {
  val presentableText: String? get() = null

  fun getIcon(open: Boolean): Icon?
}

interface ChooseByNameContributor {
  companion object {
    val SYMBOL_EP_NAME = ExtensionPointName<ChooseByNameContributor>("com.intellij.gotoSymbolContributor")
  }

  fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String>

  fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<out NavigationItem>
}
