// Plain stand-in for the IDE platform host: a "go to" popup of a project. While open it is the
// project's popup; a search keeps its pattern in the project's user data and asks each
// contributor for the names, then for the items of each name.
package com.intellij.ide.util.gotoByName

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Key

class ChooseByNamePopup(private val project: Project, private val contributors: List<ChooseByNameContributor>) : JBPopup {
  companion object {
    val CHOOSE_BY_NAME_POPUP_IN_PROJECT_KEY = Key<ChooseByNamePopup>("ChooseByNamePopup")
    val CURRENT_SEARCH_PATTERN = Key<String>("ChooseByNamePattern")
  }

  init {
    project.putUserData(CHOOSE_BY_NAME_POPUP_IN_PROJECT_KEY, this)
  }

  fun search(pattern: String): List<NavigationItem> {
    project.putUserData(CURRENT_SEARCH_PATTERN, pattern)
    return contributors.flatMap { contributor ->
      contributor.getNames(project, false).flatMap { contributor.getItemsByName(it, pattern, project, false).asList() }
    }
  }

  override fun dispose() {
    project.putUserData(CHOOSE_BY_NAME_POPUP_IN_PROJECT_KEY, null)
    project.putUserData(CURRENT_SEARCH_PATTERN, null)
  }
}
