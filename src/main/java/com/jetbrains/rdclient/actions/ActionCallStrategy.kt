package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.ActionPlaces

/**
 * Where a delegating action runs: on the backend; on the backend, which may have the frontend run
 * it; on the frontend if its update enables it, else on the backend; on the frontend with the
 * backend checking the result; on the frontend.
 */
enum class ActionCallStrategy { BackendOnly, BackendFirst, FrontendFirst, FrontendSpeculativeWithBackendCheck, FrontendOnly }

/** Shortcuts of any kind share one place, so their cached presentations and promotions are found. */
fun String.normalizeActionPlace(): String = if (ActionPlaces.isShortcutPlace(this)) ActionPlaces.KEYBOARD_SHORTCUT else this
