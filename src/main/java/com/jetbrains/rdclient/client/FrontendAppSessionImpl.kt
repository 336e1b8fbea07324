package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.protocol.ProtocolExtListeners
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * The frontend's session with the backend over [protocol]; connecting binds the request executor,
 * the document host and the text control host to the protocol, and the protocol's end disposes the
 * session.
 */
class FrontendAppSessionImpl(val protocol: Protocol) : ClientAppSessionImpl() {
  /** The projects joined through this session, by the backend's id. */
  val projectSessions = ConcurrentHashMap<RdProjectId, FrontendProjectSessionImpl>()

  init {
    ProtocolExtListeners.bind(protocol, this)
    val executor = FrontendAsyncRequestExecutor.getInstance(this) as FrontendAsyncRequestExecutorImpl
    executor.bindWithModel(protocol.lifetime, protocol.documentsOperationModel.requestResponseModel)
    FrontendDocumentHost.getInstance(this).ensureProtocolSubscriptionsReady()
    FrontendTextControlHost.getInstance(this)
    protocol.lifetime.onTermination { dispose() }
  }
}

fun ClientAppSession.getProtocol(): Protocol = (this as FrontendAppSessionImpl).protocol
