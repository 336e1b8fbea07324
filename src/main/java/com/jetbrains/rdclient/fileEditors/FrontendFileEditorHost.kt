/*
 * Mirrors editor composites driven by the backend protocol into the frontend file editor manager,
 * and sends frontend selection changes back. The nested protocol listener watches two model
 * collections. Entries in `composites` are opened only when their `openWithFocus` signal fires,
 * through `openComposite`. Entries in `backendDeferredComposites` are opened at once through
 * `openCompositeDeferred`, and their editors are built when the deferred model resolves. Both
 * paths bind each composite: `compositeToId` records its id, the entry's lifetime closes the UI
 * composite, disposing the composite removes the model entry, and names, top/bottom components,
 * visibility and pinned state are kept in sync. Selection changes reach the backend unless a
 * pending count in `currentlySkippingSelection` swallows them; `disallowSelectionPumping` adds to
 * that count and each skipped change uses one up.
 */
package com.jetbrains.rdclient.fileEditors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.zombie.Necropolis
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.diagnostic.startUpPerformanceReporter.FUSProjectHotStartUpMeasurer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.editor.toDebugString
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorManagerEventModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorsModel
import com.jetbrains.rd.ide.model.OpenModeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.OriginKind
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.RequestCompositeResponse
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.ide.model.TopBottomComponentUpdateType
import com.jetbrains.rd.ide.model.fileEditorsModel
import com.jetbrains.rd.platform.util.noReenter
import com.jetbrains.rd.platform.util.userData
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.ignoreOnReentrancy
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.threading.coroutines.launch as lifetimeLaunch
import com.jetbrains.rdclient.client.FrontendProjectSessionImpl
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.callSynchronously
import com.jetbrains.rdclient.vfs.FrontendVirtualFileManager
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance exists per client project session. Its `serviceLifetime` bounds the project-closing
 * subscriptions and the views created by `getBackendEditorProviderFlowAndLifetimePromise`.
 */
class FrontendFileEditorHost(private val session: ClientProjectSession) : LifetimedService() {

  companion object {
    private val LOG = Logger.getInstance(FrontendFileEditorHost::class.java)

    const val ASYNC_FILE_COMPOSITE_LOADING_KEY = "rdclient.frontend.async.editor.composite.load"

    /**
     * The backend editor id is kept in the editor's user data. `createEditorWithProvider` sets it
     * and clears it when the editor lifetime ends, so a null value means the editor was not
     * created by this host or has already been released. The setter is internal, so only this
     * module assigns it.
     */
    var FileEditor.fileEditorId: RdFileEditorId? by userData("frontendModelId")
      internal set

    fun getInstance(session: ClientProjectSession): FrontendFileEditorHost {
      return session.service<FrontendFileEditorHost>()
    }

    /**
     * Searches the composite's editors linearly for the one carrying the given backend id. It
     * returns null when no editor matches, including editors whose lifetime has already cleared
     * their id.
     */
    private fun getEditor(composite: EditorComposite, fileEditorId: RdFileEditorId): FileEditor? {
      return composite.allEditors.firstOrNull { editor -> (editor.fileEditorId == fileEditorId) }
    }

    /**
     * The service is looked up each time the signal fires rather than captured once. Each fired
     * file id is forwarded to `closeFileWithCopies`.
     */
    private fun subscribeOnCloseFileWithCopies(model: FileEditorsModel, session: ClientProjectSession, lifetime: Lifetime) {
      model.closeFileWithCopies.advise(lifetime) { fileId ->
        session.service<FrontendFileEditorHost>().closeFileWithCopies(fileId)
      }
    }

  }

  /**
   * The map is weak and keyed by identity, so composites that are no longer referenced drop out on
   * their own, and a lookup never matches a different composite that merely compares equal. Both
   * bind methods fill it and their lifetime termination empties it. `openComposite` and
   * `openCompositeDeferred` read it to find an already bound composite for an id.
   */
  private val compositeToId: ConcurrentMap<EditorComposite, RdFileEditorCompositeId> = CollectionFactory.createConcurrentWeakIdentityMap()

  /**
   * Once either solution close signal fires, this flag stays true. Termination handlers then leave
   * composites open instead of closing them one by one. It is volatile because an EDT subscription
   * writes it, while lifetime callbacks read it.
   */
  @Volatile
  private var isProjectClosing = false

  init {
    // The subscriptions are made on the EDT. Sessions that are not `FrontendProjectSessionImpl`
    // never set the flag, so their composites are always closed when their lifetimes end.
    serviceLifetime.coroutineScope.launch(Dispatchers.EDT) {
      val frontendProjectSession = session as? FrontendProjectSessionImpl ?: return@launch
      frontendProjectSession.solution.closingProjectBeforeSave.advise(serviceLifetime) { isProjectClosing = true }
      frontendProjectSession.solution.close.advise(serviceLifetime) { isProjectClosing = true }
    }
  }

  private val fileEditorsModel: FileEditorsModel
    get() = session.protocolModel.fileEditorsModel

  /**
   * Ids unknown to the frontend virtual file manager are ignored silently. Otherwise the file is
   * closed through the platform manager implementation.
   */
  private fun closeFileWithCopies(id: RdFileId) {
    if (LOG.isTraceEnabled) LOG.trace("[service] closeFileWithCopies: fileId=$id")
    val file = FrontendVirtualFileManager.getInstance().getVirtualFile(id) ?: return
    (FileEditorManager.getInstance(session.project) as FileEditorManagerImpl).closeFile(file, true, true)
  }

  /**
   * Runs once per `FileEditorsModel` extension. The blocking path handles `composites` and the
   * async path handles `backendDeferredComposites` together with the one-time restore and close
   * signals.
   */
  class MyProtocolListener : SolutionExtListener<FileEditorsModel> {

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorsModel) {
      // Only the call's side effect matters: the project's Necropolis service is created before
      // any composite can be opened.
      session.project.service<Necropolis>()

      // The blocking subscriptions are made first and the async ones second. Both call the
      // document host readiness check before subscribing.
      initProtocolBlocking(lifetime, session, model)
      initProtocolAsync(lifetime, session, model)
    }


    private fun initProtocolAsync(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorsModel) {
      if (LOG.isTraceEnabled)
        LOG.trace("[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: before composite subscriptions")
      // The document host's protocol subscriptions are made ready before any composite
      // subscription exists, so composites that arrive later find them in place.
      FrontendDocumentHost.getInstance(session.appSession).ensureProtocolSubscriptionsReady()

      // Only the first opened editor is reported to FUS
      val firstEditorOpened = AtomicBoolean(false)

      if (LOG.isTraceEnabled)
        LOG.trace("[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: subscribe on `fileEditorsModel.backendCompositeIds` model")
      // Each entry gets its own lifetime, which ends when the entry is removed from the map.
      // `bindCompositeAsync` removes the entry when the composite is disposed.
      model.backendDeferredComposites.view(lifetime) { backendCompositeIdLifetime, (rdBackendId, deferredModel) ->

        if (LOG.isTraceEnabled)
          LOG.trace("[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: got new compositeId: ${rdBackendId.toDebugString()}")

        val openWithFocusRequest = deferredModel.openRequest

        // Entries that need no initialization are left entirely alone here. No composite, FUS
        // report or selection guard is created for them.
        if (!deferredModel.isInitializationRequired)
          return@view // as it is processing only when initialization is required

        val host = getInstance(session)

        // The `!!` throws if the frontend file system does not know the file id.
        val file = FrontendVirtualFileManager.getInstance().getVirtualFile(rdBackendId.fileId)!!
        if (LOG.isTraceEnabled)
          LOG.trace("[service] MyProtocolListener\$extensionCreated\$initProtocolAsync: will be initialized EditorComposite(file=${file.name}). Initial open request is with requestFocus=${openWithFocusRequest.requestFocus}")

        // A skip count is registered before the open, so the selection change that the open itself
        // causes is not echoed back to the backend.
        host.disallowSelectionPumping(rdBackendId, openWithFocusRequest.selectAsCurrent)
        val composite = host.openCompositeDeferred(
          backendCompositeIdLifetime,
          rdBackendId,
          deferredModel.toDeferred(backendCompositeIdLifetime),
          file,
          openWithFocusRequest.requestFocus,
          openWithFocusRequest.selectAsCurrent,
          openWithFocusRequest.openMode?.fromModel(),
          openWithFocusRequest.isSingletonEditorInWindow,
          openWithFocusRequest.isPinned,
        )
        if (LOG.isTraceEnabled)
            LOG.trace("[service]: FrontendEditorComposite(file=${file.name}) is created and should be shown")
        // The FUS report runs on the default dispatcher under the composite entry's lifetime.
        // `compareAndSet` lets only the first composite of this extension attempt it. The flag
        // stays set even if that composite turns out to have no matching text editor.
        backendCompositeIdLifetime.lifetimeLaunch(Dispatchers.Default) {
          if (firstEditorOpened.compareAndSet(false, true)) {
            setFirstOpenedEditorInFus(composite, file, lifetime)
          }
        }
      }

      subscribeOnEditorRestored(model, lifetime)

      subscribeOnCloseFileWithCopies(model, session, lifetime)
    }

    /**
     * Picks the first `TextEditorImpl` that has a backend id and shows the same file. With no such
     * editor it returns true and launches nothing; otherwise it launches the report in the
     * lifetime's scope with the FUS context element and returns false. The report is skipped if
     * the editor has no project.
     */
    private fun setFirstOpenedEditorInFus(
      composite: FileEditorComposite,
      file: VirtualFile,
      lifetime: Lifetime,
    ): Boolean {
      val firstTextEditor = composite.allEditors.asSequence().filterIsInstance<TextEditorImpl>().firstOrNull { editor -> editor.fileEditorId != null && editor.file == file }
                            ?: return true

      lifetime.coroutineScope.launch(FUSProjectHotStartUpMeasurer.getContextElementToPass()) {
        val project = firstTextEditor.editor.project ?: return@launch
        FUSProjectHotStartUpMeasurer.firstOpenedEditor(firstTextEditor.file, project)
      }
      return false
    }


    /**
     * The FUS context is captured when subscribing, not when the signal fires. `adviseUntil` drops
     * the subscription once the handler returns true, so `false` values are ignored and only the
     * first `true` reports that no more editors are coming.
     */
    private fun subscribeOnEditorRestored(model: FileEditorsModel, lifetime: Lifetime) {
      val fusContextToPass = FUSProjectHotStartUpMeasurer.getContextElementToPass()
      model.editorsRestored.adviseUntil(lifetime) { isRestored ->
        if (isRestored) {
          lifetime.coroutineScope.launch(fusContextToPass) {
            FUSProjectHotStartUpMeasurer.reportNoMoreEditorsOnStartup(System.currentTimeMillis())
          }
        }
        isRestored
      }
    }

    /**
     * Composites in `composites` stay unopened until the backend fires `openWithFocus`. Every fire
     * goes through `openComposite`, which reopens an already bound composite or creates and binds
     * a new one.
     */
    private fun initProtocolBlocking(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorsModel) {
      if (LOG.isTraceEnabled)
        LOG.trace("[service] MyProtocolListener\$extensionCreated: before launchOnEdtAndStartImmediatelyIfEdt")
      FrontendDocumentHost.getInstance(session.appSession).ensureProtocolSubscriptionsReady()

      val firstEditorOpened = AtomicBoolean(false)

      if (LOG.isTraceEnabled)
        LOG.trace("[service] MyProtocolListener\$extensionCreated\$launchOnEdtAndStartImmediatelyIfEdt: subscribe on `fileEditorsModel.composites` model")
      model.composites.view(lifetime) { compositeLifetime, (rdBackendId, compositeModel) ->
        if (LOG.isTraceEnabled)
          LOG.trace("[service] MyProtocolListener\$extensionCreated\$launchOnEdtAndStartImmediatelyIfEdt: subscribe on `compositeModel.openWithFocus` signal")
        compositeModel.openWithFocus.advise(compositeLifetime) {
          WriteIntentReadAction.run {
            // The `!!` throws if the file id is unknown to the frontend file system.
            val file = FrontendVirtualFileManager.getInstance().getVirtualFile(rdBackendId.fileId)!!
            val composite = getInstance(session)
              .openComposite(compositeLifetime, rdBackendId, compositeModel, file, it.requestFocus, it.selectAsCurrent, it.openMode?.fromModel(),
                             it.isSingletonEditorInWindow, it.isPinned)
            if (firstEditorOpened.compareAndSet(false, true)) {
              setFirstOpenedEditorInFus(composite, file, lifetime)
            }
          }
        }
      }
      // editorsRestored and closeFileWithCopies are subscribed once, in initProtocolAsync.
    }

    /**
     * Maps each protocol open mode to the platform mode of the same name. The exhaustive `when`
     * makes a new protocol value fail compilation until it is mapped.
     */
    private fun OpenModeModel.fromModel(): FileEditorManagerImpl.OpenMode = when (this) {
      OpenModeModel.NEW_WINDOW -> FileEditorManagerImpl.OpenMode.NEW_WINDOW
      OpenModeModel.RIGHT_SPLIT -> FileEditorManagerImpl.OpenMode.RIGHT_SPLIT
      OpenModeModel.DEFAULT -> FileEditorManagerImpl.OpenMode.DEFAULT
    }
  }

  /**
   * Returns the manager's composite right away, while its editors are built later from a cold flow
   * that awaits the backend model. Binding and the `openWithFocus` subscription happen in the
   * manager's callback, after the same deferred resolves. A composite already bound to this id for
   * the file is only reported through `LOG.assertTrue`, which logs and does not stop the open.
   */
  @RequiresEdt
  internal fun openCompositeDeferred(
    compositeModelLifetime: Lifetime,
    compositeId: RdFileEditorCompositeId,
    deferredModel: Deferred<FileEditorCompositeModel>,
    file: VirtualFile,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: FileEditorManagerImpl.OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean,
  ): FileEditorComposite {
    val project = session.project
    val fileEditorManager = FrontendFileEditorManager.getInstance(project)

    val fileComposites = fileEditorManager.getAllComposites(file)
    LOG.assertTrue(
      fileComposites.none { compositeToId[it] == compositeId },
      "[host] There is a double binding on the frontend for file=${file.name}"
    )


    // Tying the scope to the composite lifetime means terminating that lifetime cancels both a
    // pending flow and a pending callback.
    val compositeModelLifetimeScope = compositeModelLifetime.coroutineScope.childScope("FrontendEditorComposite(file=${file.name})")
    // Nothing here runs until the manager collects the flow. It then awaits the model, creates one
    // editor per model entry under the composite lifetime, and emits a single
    // `EditorCompositeModel`.
    val model = flow {
      val compositeModel = deferredModel.await()
      val editorsWithProviders = compositeModel.editors.map { editorModel ->
        createEditorWithProvider(file, compositeModelLifetime, editorModel.id, editorModel.model)
      }
      emit(EditorCompositeModel(editorsWithProviders, null))
    }
    return fileEditorManager.openFileFromBackendDeferred(file, compositeModelLifetimeScope, model,
                                                         requestFocus, selectAsCurrent, openMode, isSingletonEditorInWindow, isPinned
    ) { composite ->
      val compositeModel = deferredModel.await()
      if (LOG.isTraceEnabled) LOG.trace("[file] openCompositeDeferred: call bindCompositeAsync(...) for file=${file.name}")
      bindCompositeAsync(compositeModelLifetime, compositeId, compositeModel, composite)
      // The subscription is made after binding, so later `openWithFocus` requests reopen this very
      // composite.
      subscribeOnOpen(compositeModel, compositeModelLifetime, compositeId, composite)
    }
  }

  /**
   * When a composite for the file is already bound to this id, only `requestFocus` is passed on.
   * Selection, open mode, singleton and pinned options are then ignored. Otherwise it creates the
   * editors, opens the file through the manager, binds the composite in the manager's callback,
   * and publishes the open events.
   */
  private fun openComposite(
    compositeModelLifetime: Lifetime,
    compositeId: RdFileEditorCompositeId,
    compositeModel: FileEditorCompositeModel,
    file: VirtualFile,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: FileEditorManagerImpl.OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean
  ): FileEditorComposite {
    val project = session.project
    val fileEditorManager = FrontendFileEditorManager.getInstance(project)

    // for already existing editor
    fileEditorManager.getAllComposites(file).find { compositeToId[it] == compositeId }?.let { composite ->
      val windows = fileEditorManager.windows
      // The window is the first one that contains the composite. If none contains it, the window
      // is null and the manager chooses one.
      val window = windows.firstOrNull { it.composites().contains(composite) }
      if (LOG.isTraceEnabled) LOG.trace("[file] openComposite: opening existing editor. file.name=${file.name}, compositeId=${compositeId.toDebugString()}")
      return fileEditorManager.openFile(file, window, FileEditorOpenOptions(requestFocus = requestFocus))
    }

    if (LOG.isTraceEnabled) LOG.trace("[file] openComposite: collect `editorsWithProviders` for ${compositeModel.editors.size} editors. file.name=${file.name}, compositeId=${compositeId.toDebugString()}")
    val editorsWithProviders = compositeModel.editors.map { editorModel ->
      if (LOG.isTraceEnabled) LOG.trace("[file] openComposite\$map: call createEditorWithProvider(id=${editorModel.id.toDebugString()}))")
      createEditorWithProvider(file, compositeModelLifetime, editorModel.id, editorModel.model)
    }

    // for new opened editor
    if (LOG.isTraceEnabled) LOG.trace("[file] openComposite: call openFileFromBackend for collected `editorsWithProviders`")
    val compositeCreated = fileEditorManager.openFileFromBackend(
      file,
      editorsWithProviders,
      requestFocus,
      selectAsCurrent,
      openMode,
      isSingletonEditorInWindow,
      isPinned
    ) {
      if (LOG.isTraceEnabled) LOG.trace("[file] openComposite\$openFileFromBackend: call bindComposite(...)")
      bindComposite(compositeModelLifetime, compositeId, compositeModel, it)
    }
    // Listeners are notified only after the composite exists and is bound, so the backend ids on
    // its editors are already set.
    notifyOpenedFile(file, compositeCreated)
    return compositeCreated
  }

  /**
   * The synchronous file-opened topic is published first, then the same sync call on the legacy
   * manager topic, and finally the deprecated `fileOpened` call. Each receives the composite's
   * editors with their providers.
   */
  private fun notifyOpenedFile(file: VirtualFile, compositeCreated: FileEditorComposite) {
    val fileEditorManager = FrontendFileEditorManager.getInstance(session.project)

    val messageBus = session.project.messageBus
    val (goodPublisher, deprecatedPublisher) =
      messageBus.syncAndPreloadPublisher(FileOpenedSyncListener.TOPIC) to
        messageBus.syncAndPreloadPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
    goodPublisher.fileOpenedSync(fileEditorManager, file, compositeCreated.allEditorsWithProviders)
    deprecatedPublisher.fileOpenedSync(fileEditorManager, file, compositeCreated.allEditorsWithProviders)
    @Suppress("DEPRECATION", "removal")
    session.project.messageBus
      .syncAndPreloadPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .fileOpened(fileEditorManager, file)
  }


  /**
   * Binding order matters. First the id is recorded, then the lifetime is made to close the UI
   * composite, then disposing the composite is made to remove the `composites` entry. Removing
   * that entry ends the entry lifetime, and the handler then sees the composite already disposed
   * and skips a second close. Initial editors are paired with model editors by position; `zip`
   * stops at the shorter list.
   */
  internal fun bindComposite(lifetime: Lifetime,
                             compositeId: RdFileEditorCompositeId,
                             compositeModel: FileEditorCompositeModel,
                             composite: EditorComposite) {
    LOG.trace("[file] called bindComposite(...) for compositeId=${compositeId.toDebugString()}")
    compositeToId[composite] = compositeId

    lifetime.onTermination {
      compositeToId.remove(composite)
      if (!Disposer.isDisposed(composite) && !isProjectClosing) {
        val textControlHost = FrontendTextControlHost.getInstance(session.appSession)
        // The close runs inside `noReenter` on the text control host's `editorIsReleasingLock` and
        // in a non-cancelable section, so a pending cancellation cannot interrupt it halfway.
        noReenter(textControlHost.editorIsReleasingLock) {
          Cancellation.executeInNonCancelableSection {
            FrontendFileEditorManager.getInstance(session.project).closeFile(composite)
          }
        }
      }
    }

    Disposer.register(composite) {
      fileEditorsModel.composites.remove(compositeId)
    }

    composite.allEditors.zip(compositeModel.editors).forEach { (editor, model) -> bindFileEditor(lifetime, composite, editor, model.model) }
    // Only `Add` events are handled. Each added model editor is created with the composite's
    // lifetime, appended to the composite, and bound like the initial editors; removals in this
    // list change nothing here.
    compositeModel.dynamicallyAddedEditors.change.advise(lifetime) { event ->
      if (event is IViewableList.Event.Add) {
        val editorWithProvider = createEditorWithProvider(composite.file, lifetime, event.newValue.id, event.newValue.model)
        val editor = editorWithProvider.fileEditor
        val provider = editorWithProvider.provider
        composite.addEditor(editor, provider)
        bindFileEditor(lifetime, composite, editor, event.newValue.model)
      }
    }

    // Whenever the composite component's showing state changes, the new value is written to the
    // model.
    composite.component.showingProperty().advise(lifetime) {
      compositeModel.visible.set(it)
    }

    // Propagate pinned state
    composite.component.addPropertyChangeListener { evt ->
      if (evt.propertyName == JBTabsImpl.PINNED.toString()) {
        compositeModel.pinned.set(evt.newValue as? Boolean == true)
      }
    }
  }

  /**
   * Identical to `bindComposite` except that disposing the composite removes its entry from
   * `backendDeferredComposites`. That removal ends the entry lifetime that the async view handed
   * out.
   */
  internal fun bindCompositeAsync(lifetime: Lifetime,
                                  compositeId: RdFileEditorCompositeId,
                                  compositeModel: FileEditorCompositeModel,
                                  composite: EditorComposite) {
    LOG.trace("[file] called bindCompositeAsync(...) for compositeId=${compositeId.toDebugString()}")
    compositeToId[composite] = compositeId

    lifetime.onTermination {
      compositeToId.remove(composite)
      if (!Disposer.isDisposed(composite) && !isProjectClosing) {
        val textControlHost = FrontendTextControlHost.getInstance(session.appSession)
        noReenter(textControlHost.editorIsReleasingLock) {
          Cancellation.executeInNonCancelableSection {
            FrontendFileEditorManager.getInstance(session.project).closeFile(composite)
          }
        }
      }
    }

    Disposer.register(composite) {
      fileEditorsModel.backendDeferredComposites.remove(compositeId)
    }

    composite.allEditors.zip(compositeModel.editors).forEach { (editor, model) -> bindFileEditor(lifetime, composite, editor, model.model) }
    compositeModel.dynamicallyAddedEditors.change.advise(lifetime) { event ->
      if (event is IViewableList.Event.Add) {
        val editorWithProvider = createEditorWithProvider(composite.file, lifetime, event.newValue.id, event.newValue.model)
        val editor = editorWithProvider.fileEditor
        val provider = editorWithProvider.provider
        composite.addEditor(editor, provider)
        bindFileEditor(lifetime, composite, editor, event.newValue.model)
      }
    }

    composite.component.showingProperty().advise(lifetime) {
      compositeModel.visible.set(it)
    }

    // Propagate pinned state
    composite.component.addPropertyChangeListener { evt ->
      if (evt.propertyName == JBTabsImpl.PINNED.toString()) {
        compositeModel.pinned.set(evt.newValue as? Boolean == true)
      }
    }
  }

  /**
   * The first registered handler that accepts the file and model creates the editor; the `!!`
   * throws when no handler accepts. The backend id is attached for as long as `editorLifetime`
   * lasts and is cleared when it terminates.
   */
  private fun createEditorWithProvider(
    file: VirtualFile,
    editorLifetime: Lifetime,
    editorId: RdFileEditorId,
    editorModel: FileEditorModel,
  ): FileEditorWithProvider {
    val handler = FrontendFileEditorModelHandler.EP.findFirstSafe {
      it.accept(session.project, file, editorModel)
    }!!

    val editorWithProvider = handler.createEditorWithProvider(session.project, editorLifetime, file, editorModel)
    editorWithProvider.fileEditor.fileEditorId = editorId
    editorLifetime.onTermination {
      editorWithProvider.fileEditor.fileEditorId = null
    }
    return editorWithProvider
  }


  /**
   * The model's name changes are forwarded to the composite's display name for this editor. Top
   * and bottom component updates are applied in list order.
   */
  private fun bindFileEditor(editorLifetime: Lifetime,
                             compositeCreated: EditorComposite,
                             editor: FileEditor,
                             model: FileEditorModel) {
    model.name.change.advise(editorLifetime) { displayName ->
      compositeCreated.setDisplayName(editor, displayName)
    }

    // An `ADD` without a `beControl` does nothing. A `REMOVE` for an id that is not stored does
    // nothing either.
    fun processUpdate(update: TopBottomComponentUpdate): Any? = when (update.updateType) {
      TopBottomComponentUpdateType.ADD -> update.beControl?.also {
        addComponent(editorLifetime, compositeCreated, editor, update.componentId, it, update.isTop)
      }
      TopBottomComponentUpdateType.REMOVE -> removeComponent(compositeCreated, editor, update.componentId, update.isTop)
    }

    // The list view calls back once per element, existing and added, and each element is a batch
    // that is applied in order.
    model.topBottomComponentsUpdates.view(editorLifetime) { _, updates ->
      for (update in updates) {
        processUpdate(update)
      }
    }
  }

  /**
   * The component is paired with the nested lifetime that owns its view, so removing the component
   * can also end that view.
   */
  private data class ComponentInfo(val component: JComponent, val lifetime: LifetimeDefinition)

  /**
   * Components are keyed only by component id and shared by every composite of the service. Top
   * and bottom components use separate maps, so the same id may exist once in each.
   */
  private val topComponentsStorage = mutableMapOf<String, ComponentInfo>()
  private val bottomComponentsStorage = mutableMapOf<String, ComponentInfo>()

  /**
   * The view is built under a lifetime nested in the editor's lifetime, so it ends with either an
   * explicit removal or the editor itself. A second add under the same id replaces the stored
   * entry. Example: add "x" as A, then add "x" as B; when A's lifetime ends, `remove("x", A)`
   * leaves B in place.
   */
  private fun addComponent(
    lifetime: Lifetime,
    compositeCreated: EditorComposite,
    editor: FileEditor,
    componentId: String,
    beControl: BeControl,
    isTop: Boolean,
  ) {
    val componentLifetime = lifetime.createNested()
    val component = beControl.getView(componentLifetime)

    val storage = if (isTop) topComponentsStorage else bottomComponentsStorage
    val info = ComponentInfo(component, componentLifetime)
    storage[componentId] = info
    // An editor that goes without a remove update takes its entry along.
    componentLifetime.onTermination { storage.remove(componentId, info) }

    if (isTop) {
      compositeCreated.addTopComponent(editor, component)
    } else {
      compositeCreated.addBottomComponent(editor, component)
    }
  }

  /**
   * Unknown ids return at once. The component is detached from the composite before its lifetime
   * is terminated. The termination handler's `remove(componentId, info)` then finds the entry gone
   * and does nothing.
   */
  private fun removeComponent(
    compositeCreated: EditorComposite,
    editor: FileEditor,
    componentId: String,
    isTop: Boolean,
  ) {
    val storage = if (isTop) topComponentsStorage else bottomComponentsStorage
    val info = storage.remove(componentId) ?: return
    val component = info.component
    val componentLifetime = info.lifetime

    if (isTop) {
      compositeCreated.removeTopComponent(editor, component)
    } else {
      compositeCreated.removeBottomComponent(editor, component)
    }

    componentLifetime.terminate()
  }

  /**
   * The number of pending frontend selection changes to swallow for each composite, where a
   * missing key means zero. It is touched only on the EDT, which both helpers assert. Example: two
   * disallow calls give 2; the next two selection changes are skipped, and the third is sent.
   */
  private val currentlySkippingSelection = mutableMapOf<RdFileEditorCompositeId, Int>()

  /**
   * `sendSelection` runs under this flag, so a selection fire made while another is still running
   * is dropped.
   */
  private val selectionChange = UpdateFlag()

  /**
   * An event whose new editor has a backend id and a pending skip count uses up one count and is
   * not sent. Every other event goes to the backend, including ones with null ids for editors this
   * host did not create.
   */
  class MyFileEditorManagerListener : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
      val oldEditorId = event.oldEditor?.fileEditorId
      val newEditorId = event.newEditor?.fileEditorId

      if (LOG.isTraceEnabled) LOG.trace("[host] MyFileEditorManagerListener: selectionChanged: oldEditorId=${oldEditorId?.toDebugString()}, newEditorId=${newEditorId?.toDebugString()}")

      if (newEditorId != null) {
        ThreadingAssertions.assertEventDispatchThread()
        // The composite id is read from the new editor's own backend id.
        val compositeId = newEditorId.compositeId

        val host = getInstance(event.manager.project.frontendProjectSession)
        val count = host.currentlySkippingSelection[compositeId] ?: 0
        if (count > 0) {
          if (LOG.isTraceEnabled) LOG.trace("[service] MyFileEditorManagerListener: selectionChanged: skip selection for file=${event.newFile}, compositeId=${compositeId.toDebugString()}")
          host.allowSelectionPumping(compositeId)
          return
        }
      }

      val fileEditorManagerEventModel = FileEditorManagerEventModel(OriginKind.Frontend, oldEditorId, newEditorId)
      getInstance(event.manager.project.frontendProjectSession).sendSelection(fileEditorManagerEventModel)
    }
  }

  private fun sendSelection(eventModel: FileEditorManagerEventModel) {
    selectionChange.ignoreOnReentrancy {
      fileEditorsModel.selectionChanged.fire(eventModel)
    }
  }

  /**
   * Makes a blocking RPC with default timeouts and no file URL. It returns the composite id only
   * for a `SuccessfulRequestComposite`; any other response gives null.
   */
  fun requestCompositeFromBackendSync(fileId: RdFileId, project: Project): RdFileEditorCompositeId? {
    val protocol = IdeBackend.getInstance(project).protocol
    return (fileEditorsModel.requestComposite.callSynchronously(RequestCompositeQuery(fileId, null), protocol, timeouts = RpcTimeouts.default) as? SuccessfulRequestComposite)?.compositeId
  }

  /**
   * The call starts on the EDT with `ModalityState.any()`, so it is not held back while a modal
   * dialog is showing. The backend's response is returned as is, possibly null.
   */
  suspend fun requestCompositeFromBackendAsync(fileId: RdFileId, fileUrl: String? = null): RequestCompositeResponse? {
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      fileEditorsModel.requestComposite.startSuspending(RequestCompositeQuery(fileId, fileUrl))
    }
  }

  /**
   * Pairs a backend deferred composite with the lifetime of its map entry.
   */
  data class PromisedCompositeModel(val lifetime: Lifetime, val model: DeferredCompositeModel)

  /**
   * Awaits the composite id, subscribes on the EDT, then suspends until a matching entry completes
   * the promise. If no matching entry ever appears, the coroutine waits until its scope is
   * cancelled, and the view lives until `serviceLifetime` ends.
   */
  internal fun getBackendEditorProviderFlowAndLifetimePromise(
    requiredCompositeId: Deferred<RdFileEditorCompositeId>, scope: CoroutineScope
  ): Deferred<PromisedCompositeModel> {
    return scope.async {
      val compositeId = requiredCompositeId.await()
      val promise = CompletableDeferred<PromisedCompositeModel>()
      withContext(Dispatchers.EDT) {
        // view replays entries that already exist and then reports new ones, so a composite that
        // appeared before this call is still found. Only the first match completes the promise,
        // and later complete calls are no-ops. The view holds the matched composite's lifetime, so
        // it ends when that lifetime does.
        val viewLifetime = serviceLifetime.createNested()
        fileEditorsModel.backendDeferredComposites.view(viewLifetime) { compositeLifetime, (id, model) ->
          if (id == compositeId && promise.complete(PromisedCompositeModel(compositeLifetime, model)))
            compositeLifetime.onTermination { viewLifetime.terminate() }
        }
      }
      promise.await()
    }
  }

  /**
   * Nothing runs until the flow is collected. It then awaits the promised entry, resolves its
   * model under the entry lifetime, creates every editor under that same lifetime, and emits one
   * `EditorCompositeModel`.
   */
  internal fun getCompositeModelFromDeferredModel(
    deferred: Deferred<PromisedCompositeModel>, file: VirtualFile, window: EditorWindow
  ): Flow<EditorCompositeModel> {
    return flow {
      val (compositeLifetime, deferredCompositeModel) = deferred.await()
      val compositeModel = deferredCompositeModel.toDeferred(compositeLifetime).await()
      val editorsWithProviders = compositeModel.editors.map { editorModel ->
        createEditorWithProvider(file, compositeLifetime, editorModel.id, editorModel.model)
      }
      emit(EditorCompositeModel(editorsWithProviders, null))
    }
  }

  /**
   * Each `openWithFocus` request reopens the composite in the window that holds it. A missing
   * window is only logged, and the open then goes ahead with a null window. A skip count is
   * registered before the open, so the resulting selection change is not echoed to the backend.
   */
  internal fun subscribeOnOpen(
    model: FileEditorCompositeModel,
    compositeIdLifetime: Lifetime,
    compositeId: RdFileEditorCompositeId,
    composite: EditorComposite
  ) {
    val file = composite.file

    LOG.trace("[composite] subscribeOnOpen: subscribing on `openWithFocus` requests for compositeId=${compositeId.toDebugString()}")
    model.openWithFocus.advise(compositeIdLifetime) { req: OpenWithFocusRequest ->
      val fileEditorManager = FrontendFileEditorManager.getInstance(session.project)
      val window = fileEditorManager.windows.find { it.composites().contains(composite) }
      LOG.assertTrue(window != null, "[host] There is no window for composite=${compositeId.toDebugString()}, file=${file.name}")

      disallowSelectionPumping(compositeId, req.selectAsCurrent)
      fileEditorManager.openFile(
          file = file,
          window = window,
          options = FileEditorOpenOptions(
              selectAsCurrent = req.selectAsCurrent,
              requestFocus = req.requestFocus
          )
      )
    }
  }

  // Skips the next frontend selection change of the composite, so it is not sent to the backend.
  // Not needed when the composite is not selected as current and another editor is already selected.
  @RequiresEdt
  internal fun disallowSelectionPumping(compositeId: RdFileEditorCompositeId, selectAsCurrent: Boolean) {
    ThreadingAssertions.assertEventDispatchThread()
    // Example: with `selectAsCurrent=false` and some editor already selected, the method returns
    // without counting. In every other case the count rises by one, from a missing key to 1.
    if (!selectAsCurrent && FrontendFileEditorManager.getInstance(session.project).selectedEditor != null) {
      if (LOG.isTraceEnabled) LOG.trace(
        "[host] disallowSelectionPumping is not required since openOption.selectAsCurrent=false && FrontendFileEditorManager.selectedEditor != null")
      return
    }
    if (LOG.isTraceEnabled) LOG.trace("[host] Disallowing selection pumping for compositeId=${compositeId.toDebugString()}")
    currentlySkippingSelection.compute(compositeId) { _, value ->
      (value ?: 0) + 1
    }
  }

  /**
   * Returning null from `compute` removes the key. A count of 1 therefore disappears, 3 becomes 2,
   * and a missing key stays missing.
   */
  @RequiresEdt
  internal fun allowSelectionPumping(compositeId: RdFileEditorCompositeId) {
    ThreadingAssertions.assertEventDispatchThread()
    if (LOG.isTraceEnabled) LOG.trace("[host] Allowing selection pumping for compositeId=${compositeId.toDebugString()}")
    currentlySkippingSelection.compute(compositeId) { _, value ->
      value?.dec()?.takeIf { it > 0 }
    }
  }
}
