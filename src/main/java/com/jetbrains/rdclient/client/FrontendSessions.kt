package com.jetbrains.rdclient.client

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol

val ClientAppSession.protocol: Protocol
  get() = getProtocol()

/** The session of the project in [dataContext]; null without a project joined to a backend. */
fun getFrontendAppSession(dataContext: DataContext): ClientAppSession? =
  dataContext.getData(PlatformDataKeys.PROJECT)?.frontendProjectSessionOrNull?.appSession
