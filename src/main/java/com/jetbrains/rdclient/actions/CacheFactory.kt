/*
 * Supplies a fresh, empty concurrent map of presentation models per string key, ignoring the key.
 */
package com.jetbrains.rdclient.actions

import com.jetbrains.rd.ide.model.PresentationModel
import java.util.concurrent.ConcurrentHashMap

private object CacheFactory : (String) -> ConcurrentHashMap<String, PresentationModel> {
  override fun invoke(it: String) = ConcurrentHashMap<String, PresentationModel>()
}
