/*
 * Feeds names and navigation items to IntelliJ go-to-by-name popups by querying a backend session
 * that GotoHost ties to the open popup and to this contributor's key. getNames reads the current
 * search pattern from the project, finds the popup's Disposable and blocks until the session
 * returns matching names. getItemsByName first looks up the session's results for one short name
 * and fetches them again only when none are found. In unit test mode with no popup, it builds a
 * temporary session, pumps UI messages until an async fetch reports back, then ends that session's
 * lifetime. Found results become navigation items through the session.
 */
package com.jetbrains.rdclient.gotoType

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.SearchEverywhereAction
import com.intellij.ide.util.gotoByName.ChooseByNamePopup
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.util.idea.pumpMessages
import org.jetbrains.annotations.ApiStatus

/**
 * Each subclass passes one GotoKey, and every backend session and log line from this contributor
 * is keyed by it.
 */
abstract class ProtocolGotoContributorBase(val key: GotoKey) : ChooseByNameContributor {
    companion object {
        private val logger = Logger.getInstance(ProtocolGotoContributorBase::class.java)

        @Suppress("DEPRECATION")
        @Deprecated("Will be removed after decoupling from SEARCH_EVERYWHERE_POPUP")
        @ApiStatus.Internal
        fun getDisposablePopup(project: Project): Disposable? {
            // The per-client popup map is checked first, keyed by ClientId.current. If it has no
            // entry for that client, the project-wide choose-by-name popup is used instead.
            val map = project.getUserData(SearchEverywhereAction.SEARCH_EVERYWHERE_POPUP)
            val popup = map?.get(ClientId.current)

            return popup ?: project.getUserData(ChooseByNamePopup.CHOOSE_BY_NAME_POPUP_IN_PROJECT_KEY)
        }
    }

    @Deprecated("Will be removed after decoupling from SEARCH_EVERYWHERE_POPUP")
    protected open fun getPopup(project: Project): Disposable? = getDisposablePopup(project)

    override fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String> {
        val gotoHostService = GotoHost.getInstance(project)
        // With no pattern stored on the project, there is nothing to search, and the backend is
        // never called.
        val pattern = project.getUserData(ChooseByNamePopup.CURRENT_SEARCH_PATTERN) ?: return emptyArray()
        // Sessions are looked up by their popup Disposable, so without a popup no session can be
        // found.
        val popup = getPopup(project) ?: return emptyArray()

        logger.takeIf { it.isTraceEnabled }?.trace("getting names for $key contributor...")

        val session = gotoHostService.getSessionForPopup(popup, key)
        val startTime = System.currentTimeMillis()
        // Blocks the calling thread until the backend answers, so the logged delta measures that
        // round trip.
        val names = session.getItemsSync(pattern, includeNonProjectItems, null)
        val delta = System.currentTimeMillis() - startTime
        logger.debug("Done getting items from backend for $key. Time = $delta. Items count = ${names.size}")
        return names
    }

    override fun getItemsByName(name: String,
                                pattern: String,
                                project: Project,
                                includeNonProjectItems: Boolean): Array<out NavigationItem> {
        val gotoHostService = GotoHost.getInstance(project)

        var protocolSession = getPopup(project)?.let { gotoHostService.getSessionForPopup(it, key) }
        var items: List<GotoResult> = emptyList()
        if (protocolSession == null) {
            // Outside unit tests, a missing popup yields no items.
            if (!ApplicationManager.getApplication().isUnitTestMode) return emptyArray()

            // The temporary session lives only as long as this definition, which is terminated
            // right after the result arrives.
            val lifetimeDef = LifetimeDefinition()
            val session = GotoPopupSession(project, lifetimeDef, key)
            protocolSession = session
            var isReceived = false
            session.getItemsAsync(lifetimeDef, name, includeNonProjectItems) {
                items = session.getItemByShortName(name)
                isReceived = true
            }
            // Keeps dispatching queued events until the callback above has set isReceived.
            pumpMessages { isReceived }
            lifetimeDef.terminate()
        } else {
            items = protocolSession.getItemByShortName(name)
            if (items.isEmpty()) {
                // nothing found for this name yet: request the items from the backend and look them up again
                protocolSession.getItemsSync(name, includeNonProjectItems, null)
                items = protocolSession.getItemByShortName(name)
            }
        }

        // Each GotoResult is turned into a ProtocolNavigationItem by the session that produced it.
        val protocolNavigationItems = items.map { protocolSession.getCachedPerResultNavItem(it) }.toTypedArray()

        // The item listing is built only when trace logging is on, so normal searches do not pay
        // for string building.
        logger.takeIf { it.isTraceEnabled }?.apply {
            val sb = StringBuilder()
            sb.append("(${sb.javaClass.simpleName}) Got ${protocolNavigationItems.size} items for $key contributor. Items: \n")
            protocolNavigationItems.forEach {
                sb.append("(${it.javaClass.simpleName}) ${it.searchItemData.shortName}").append(" ")
                it.searchItemData.clrName?.let { clrName -> sb.append("CLR: $clrName") }
                sb.appendLine()
            }
            trace(sb.toString())
        }
        return protocolNavigationItems
    }
}
