/*
 * Adapts a FrontendAsyncRequest to a speculative request whose context is a FrontendRebaseSession.
 * rollback and replay map to undo and redo. The rebase listener is notified only on physical
 * passes. send hands the retry timestamp to the supplied delegate.
 */
package com.jetbrains.rdclient.requests

class SpeculativeRequestWrapper(
	override val uniqueId: Long,
	val request: FrontendAsyncRequest,
	val sendDelegate: (Long) -> Unit,
) : SpeculativeRequest<FrontendRebaseSession> {
	init {
		assert(uniqueId == request.id) { "Expected id: $uniqueId, got ${request.id}" }
	}

	override fun rollback(virtually: Boolean, context: FrontendRebaseSession) {
		if (!virtually) {
			FrontendAsyncRequestExecutorHelper.rebaseListener?.undo(request)
		}

		// Only requests with an immediate result receive the virtually flag; other requests are
		// undone the same way in both cases.
		if (request is FrontendAsyncRequestWithImmediateResult) {
			request.undo(context, virtually)
		} else {
			request.undo(context)
		}
	}

	override fun replay(virtually: Boolean, context: FrontendRebaseSession) {
		if (!virtually) {
			FrontendAsyncRequestExecutorHelper.rebaseListener?.redo()
		}

		if (request is FrontendAsyncRequestWithImmediateResult) {
			request.redo(context, virtually)
		} else {
			request.redo(context)
		}
	}

	override fun send(globalRetryTimestamp: Long) {
		sendDelegate(globalRetryTimestamp)
	}
}
