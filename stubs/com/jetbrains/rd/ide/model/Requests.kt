// Stand-in for the protocol model: frontend requests and the backend's responses to them.
package com.jetbrains.rd.ide.model

/**
 * Requests go out in timed batches under ids, and each response answers one id with success, an
 * optional patch, failure, or a retry time.
 */
abstract class RdRequest

data class RdRequestHolder(val id: Long, val request: RdRequest, val retryTimestamp: Long)

data class RdRequests(val requests: List<RdRequestHolder>, val time: Long)

abstract class RdResponse {
  abstract val requestId: Long
}

data class RdSuccessResponse(override val requestId: Long, val patch: RdPatch?) : RdResponse()

data class RdFailureResponse(override val requestId: Long, val message: String) : RdResponse()

data class RdRetryResponse(override val requestId: Long, val retryTimestamp: Long) : RdResponse()

data class RdResponses(val responses: List<RdResponse>, val time: Long)
