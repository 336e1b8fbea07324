package com.jetbrains.rdclient.fileStructure

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.CodeStructureTreeModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.StructureData
import com.jetbrains.rdclient.services.IdeBackend

/** The structure the backend last sent for a project's documents. */
class FrontendFileStructureHost {
  companion object {
    fun getInstance(project: Project): FrontendFileStructureHost = project.service()
  }

  /** Null until the backend sent some. */
  fun getLastStructureData(ide: IdeBackend): Map<RdDocumentId, StructureData>? =
    ide.codeStructureTreeModel.structures.associate { it.key to it.value }.ifEmpty { null }
}

/** The tree shows the document's structure from [data]; a document without one shows none. */
fun updateFileStructureModel(model: CodeStructureTreeModel, data: Map<RdDocumentId, StructureData>, documentId: RdDocumentId, project: Project) {
  model.shown.set(data[documentId])
}
