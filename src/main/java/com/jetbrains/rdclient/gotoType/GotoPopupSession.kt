/*
 * Runs backend searches for a go-to popup. The session puts its search popup into the protocol's
 * popup map under a fresh id while its lifetime lives, starts a search task per pattern, and waits
 * for the answer either by pumping UI messages or through a callback. Each answer replaces the
 * results grouped by short name, from which callers pick items and cached navigation items.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.ide.model.SearchRequest
import com.jetbrains.rd.ide.model.searchModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.pumpMessages
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class GotoResult(val data: SearchItemData)

/**
 * A backend search for one popup: its [searchPopup] lives on the protocol while [lifetime] does.
 * Keeps the last results by short name and one navigation item per result.
 */
class GotoPopupSession(val project: Project, private val lifetime: Lifetime, key: GotoKey) {
  companion object {
    /**
     * Shared by every session, so each popup gets its own key in the protocol map; the first id is
     * 1.
     */
    private val nextId = AtomicInteger()
  }

  val searchPopup = SearchPopup(key)
  @Volatile
  private var resultsByName = emptyMap<String, List<GotoResult>>()
  /**
   * Not cleared when new results arrive; entries stay for the life of the session.
   */
  private val navItems = ConcurrentHashMap<GotoResult, ProtocolNavigationItem>()

  init {
    val popups = IdeBackend.getInstance(project).protocol.searchModel.popups
    val id = nextId.incrementAndGet()
    // Registers only if lifetime is still alive, and removes the popup when it ends.
    lifetime.bracketIfAlive({ popups[id] = searchPopup }, { popups.remove(id) })
  }

  /** Blocks until the backend has answered; gives the short names found. */
  fun getItemsSync(pattern: String, includeNonProjectItems: Boolean, searchLifetime: Lifetime?): Array<String> {
    // With no search lifetime, the search is tied to the whole session.
    val result = search(searchLifetime ?: lifetime, pattern, includeNonProjectItems)
    pumpMessages { result.value != null }
    return store(result.value!!)
  }

  fun getItemsAsync(lifetime: Lifetime, pattern: String, includeNonProjectItems: Boolean, onDone: () -> Unit) {
    search(lifetime, pattern, includeNonProjectItems).adviseNotNull(lifetime) { store(it); onDone() }
  }

  private fun search(lifetime: Lifetime, pattern: String, includeNonProjectItems: Boolean) =
    searchPopup.search.start(lifetime, SearchRequest(pattern, includeNonProjectItems)).result

  private fun store(result: RdTaskResult<List<SearchItemData>>): Array<String> {
    // Results with short names Foo, Bar, Foo give the keys Foo and Bar, with Foo holding two
    // results.
    resultsByName = result.unwrap().map { GotoResult(it) }.groupBy { it.data.shortName }
    return resultsByName.keys.toTypedArray()
  }

  fun getItemByShortName(name: String): List<GotoResult> = resultsByName[name].orEmpty()

  fun getCachedPerResultNavItem(result: GotoResult): ProtocolNavigationItem = navItems.computeIfAbsent(result) {
    ProtocolNavigationItem(it.data, searchPopup, project, this, ProtocolNavigationItem.calculateVirtualFile(it.data, true, project),
                           ProtocolNavigationItemRendererData(it.data))
  }
}
