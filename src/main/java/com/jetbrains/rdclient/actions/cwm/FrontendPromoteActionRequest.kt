/*
 * Sends a coalesced request asking the backend to promote a list of actions, with transient
 * timestamps stripped from the timestamp set when the model is built. When a later promote request
 * has the same ids and delegation flags, that later request replaces this one, so its newer
 * timestamp set is the one sent.
 */
package com.jetbrains.rdclient.actions.cwm

import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.RdPromoteActionRequest
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest

class FrontendPromoteActionRequest(
  private val timestampSetModel: ActionTimestampSetModel,
  private val backendActionIds: List<String>,
  private val areDelegating: List<Boolean>,
) : FrontendSimpleRequest(isCoalesced = true) {
  override fun createModel(): RdRequest {
    val filteredTimestampSetModel = ActionTimestampModelProvider.filterOutTransientTimestamps(timestampSetModel)
    return RdPromoteActionRequest(filteredTimestampSetModel, areDelegating, backendActionIds)
  }

  override fun tryMergeWith(nextRequest: FrontendAsyncRequest): FrontendAsyncRequest? {
    if (nextRequest !is FrontendPromoteActionRequest) return null
    // List equality compares element by element, so the same ids in a different order do not
    // merge.
    if (nextRequest.backendActionIds != backendActionIds) return null
    if (nextRequest.areDelegating != areDelegating) return null
    return nextRequest
  }

  override fun debugDescription(): String {
    // zip pairs each id with its delegation flag and drops any extra elements of the longer list.
    return "Promote actions: ${(backendActionIds.zip(areDelegating)).printToString()}"
  }
}
