// Plain stand-in for the IDE platform host: a popup, disposed of when it closes.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable

interface JBPopup : Disposable
