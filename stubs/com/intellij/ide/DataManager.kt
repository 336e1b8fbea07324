// Plain stand-in for the IDE platform host: values saved on a data context that holds user data.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

class DataManager {
  companion object {
    @JvmStatic
    fun getInstance(): DataManager = ApplicationManager.getApplication().service()
  }

  fun <T> loadFromDataContext(dataContext: DataContext, key: Key<T>): T? = (dataContext as? UserDataHolder)?.getUserData(key)
}
