/*
 * Mirrors backend markup as range highlighters on the frontend. The host watches the protocol's
 * documents, and for each markup of a document that has a synchronizer it keeps a contributor with
 * a fresh MarkupModel, keyed by project id and document, dropping it when that markup ends.
 * bindEditor does the same for a text control, writing into the editor's own markup model and
 * storing the contributor on the editor. Each contributor compares every highlighter list the
 * backend sends with its own map. It removes, updates and adds highlighters in that order, telling
 * listeners as it goes; when its lifetime ends it runs once more with an empty list.
 */
package com.jetbrains.rdclient.daemon.components

import com.intellij.codeInsight.folding.CodeFoldingSettings
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.markups
import com.jetbrains.rd.ide.editor.markup
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.FrontendProjectSessionImpl
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.daemon.FrontendHighlighterExtensionHandler
import com.jetbrains.rdclient.daemon.FrontendMarkupAdapterListener
import com.jetbrains.rdclient.daemon.highlighters.foldings.FrontendEditorFoldingModelAdapter
import com.jetbrains.rdclient.document.FrontendDocumentHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each handler is run on every highlighter that is added or changed, before the listeners hear of
 * it.
 */
private val HANDLERS = ExtensionPointName<FrontendHighlighterExtensionHandler>("com.intellij.rdclient.highlighterExtensionHandler")
private val EDITOR_CONTRIBUTOR = Key<FrontendMarkupContributor>("FrontendMarkupContributor")

/**
 * Mirrors backend markup into range highlighters: a document's markup for a project into a markup
 * model of its own, and the markup of a text control into its editor's markup model.
 */
class FrontendMarkupHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): FrontendMarkupHost = session.service()

    fun getMarkupContributor(project: Project, document: Document): FrontendMarkupContributor? {
      // Fails, through frontendProjectSession, for a project that is not joined to a backend;
      // returns null when the document has no markup for that project.
      val projectSession = project.frontendProjectSession as FrontendProjectSessionImpl
      return getInstance(projectSession.appSession).contributors[projectSession.projectId to document]
    }

    /**
     * Null before any markup is bound and again after the bound markup's lifetime ends.
     */
    fun getMarkupContributor(editor: Editor): FrontendMarkupContributor? = editor.getUserData(EDITOR_CONTRIBUTOR)
  }

  // Keyed by project and document, so the same document seen by two projects has two contributors.
  private val contributors = ConcurrentHashMap<Pair<RdProjectId, Document>, FrontendMarkupContributor>()

  init {
    val protocol = session.getProtocol()
    protocol.documentsOperationModel.documents.view(protocol.lifetime) { documentLifetime, documentId, model ->
      val document = FrontendDocumentHost.getInstance(session).getSynchronizer(documentId)?.document ?: return@view
      model.markups.view(documentLifetime) { lifetime, key, markup ->
        val id = key.projectId to document
        contributors[id] = FrontendMarkupContributor(lifetime, markup, MarkupModel())
        lifetime.onTermination { contributors.remove(id) }
      }
    }
  }

  /** While [lifetime] lasts, the markup the text control shows goes to the editor's markup model, its foldings to its fold regions. */
  fun bindEditor(lifetime: Lifetime, editor: Editor, model: TextControlModel) {
    val foldings = FrontendEditorFoldingModelAdapter(editor) {
      // Yields false only when the settings collapse by default and the folding is collapsed by
      // default: true and true give false, while true and false, or a false setting, give true.
      CodeFoldingSettings.getInstance().collapseByDefault.let { collapse -> { !(collapse && it.collapsedByDefault) } }
    }
    model.markup.view(lifetime) { markupLifetime, markup ->
      // Made before the contributor, it ends after the contributor's last update, so the foldings hear the removal.
      val foldingsLifetime = markupLifetime.createNested()
      // addListener first hands the foldings any highlighters the contributor already holds, as
      // one bulk add.
      editor.putUserData(EDITOR_CONTRIBUTOR, FrontendMarkupContributor(markupLifetime, markup, editor.markupModel)
        .apply { markupAdapter.addListener(foldingsLifetime, foldings) })
      // Clearing the key makes getMarkupContributor(editor) return null once this markup is gone.
      markupLifetime.onTermination { editor.putUserData(EDITOR_CONTRIBUTOR, null) }
    }
  }
}

/**
 * Keeps [markupModel] in step with one backend markup while [lifetime] lasts: a highlighter per
 * backend highlighter, handed to the registered extension handlers; [markupAdapter] tells listeners.
 */
class FrontendMarkupContributor internal constructor(lifetime: Lifetime, markup: RdMarkupModelBase, val markupModel: MarkupModel) {
  /**
   * Keyed by backend highlighter id; the model is kept beside the highlighter so an unchanged
   * model can be recognised and skipped.
   */
  private val highlighters = LinkedHashMap<Long, Pair<HighlighterModel, RangeHighlighterEx>>()
  private val listeners = CopyOnWriteArrayList<FrontendMarkupAdapterListener>()

  val markupAdapter = Adapter()

  inner class Adapter {
    // The listener is added only if the lifetime is still alive, and removed when that lifetime
    // ends.
    fun addListener(lifetime: Lifetime, listener: FrontendMarkupAdapterListener) = lifetime.bracketIfAlive({
      listeners.add(listener)
      if (highlighters.isNotEmpty()) listener.afterBulkAdd(highlighters.values.map { it.second })
    }) { listeners.remove(listener) }
  }

  init {
    markup.highlighters.advise(lifetime, ::update)
    // Removes every highlighter at the end, with the usual bulk-remove and per-highlighter events.
    lifetime.onTermination { update(emptyList()) }
  }

  /**
   * For example, holding ids {1, 2} and receiving [2 with a new range, 3]: id 1 gets
   * beforeBulkRemove and then afterRemoved, id 2 moves and gets afterUpdated, and id 3 is added
   * and sent in one afterBulkAdd.
   */
  private fun update(models: List<HighlighterModel>) {
    val ids = models.mapTo(HashSet()) { it.id }
    // filterKeys makes a copy, so entries can be removed from the map inside the loop below.
    val removed = highlighters.filterKeys { it !in ids }.mapValues { it.value.second }
    if (removed.isNotEmpty()) listeners.forEach { it.beforeBulkRemove(removed.values.toList()) }
    for ((id, highlighter) in removed) {
      highlighters.remove(id)
      markupModel.removeHighlighter(highlighter)
      listeners.forEach { it.afterRemoved(highlighter) }
    }
    val added = ArrayList<RangeHighlighterEx>()
    for (model in models) {
      val old = highlighters[model.id]
      // A model equal to the stored one causes no range change, no handler call and no event.
      if (old?.first == model) continue
      // An existing highlighter is reused and only its range moves; only an unknown id gets a new
      // highlighter.
      val highlighter = old?.second?.apply { setRange(model.start, model.end) } ?: markupModel.addRangeHighlighter(model.start, model.end)
      highlighters[model.id] = model to highlighter
      HANDLERS.extensionList.forEach { it.processExtension(highlighter, model, model.extensions) }
      if (old == null) added.add(highlighter) else listeners.forEach { it.afterUpdated(highlighter) }
    }
    // New highlighters are announced together, once per update, after all updates have been told.
    if (added.isNotEmpty()) listeners.forEach { it.afterBulkAdd(added) }
  }
}
