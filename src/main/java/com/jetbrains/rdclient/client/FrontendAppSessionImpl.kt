package com.jetbrains.rdclient.client

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorImpl

/**
 * The frontend's session with the backend over [protocol]; connecting binds the request executor
 * and the document host to the protocol, and the protocol's end disposes the session.
 */
class FrontendAppSessionImpl(val protocol: Protocol) : ClientAppSessionImpl() {
  init {
    val executor = FrontendAsyncRequestExecutor.getInstance(this) as FrontendAsyncRequestExecutorImpl
    executor.bindWithModel(protocol.lifetime, protocol.documentsOperationModel.requestResponseModel)
    FrontendDocumentHost.getInstance(this).ensureProtocolSubscriptionsReady()
    protocol.lifetime.onTermination { dispose() }
  }
}

fun ClientAppSession.getProtocol(): Protocol = (this as FrontendAppSessionImpl).protocol
