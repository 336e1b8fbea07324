// Stand-in for the protocol model: the backend's request to expand a live template in an editor.
package com.jetbrains.rd.ide.model

data class RdLiveTemplateExpansion(val editorId: TextControlId, val template: String) : RdPatchItem()
