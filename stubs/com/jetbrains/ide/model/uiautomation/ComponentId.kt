// Stand-in for the protocol model: the id of a frontend UI component.
package com.jetbrains.ide.model.uiautomation

data class ComponentId(val id: String)
