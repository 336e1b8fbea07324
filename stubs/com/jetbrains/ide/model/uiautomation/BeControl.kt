// Stand-in for the protocol model: a UI control the backend describes for the frontend to show.
package com.jetbrains.ide.model.uiautomation

data class BeControl(val name: String)
