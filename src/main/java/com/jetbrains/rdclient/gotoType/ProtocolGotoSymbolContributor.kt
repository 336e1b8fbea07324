package com.jetbrains.rdclient.gotoType

import com.jetbrains.rd.ide.model.GotoKey

/**
 * "Go to symbol" served by the backend.
 */
class ProtocolGotoSymbolContributor : ProtocolGotoContributorBase(GotoKey.Symbol)
