/*
 * Keeps client requests that were applied speculatively in a queue, and reconciles them with
 * buffered backend changes and responses. submitRequest sends each request and queues it.
 * onBackendResponse only buffers responses, and process drains them. process first tries a fast
 * path that confirms requests and applies changes without undoing local work. If a change
 * conflicts or a result differs, it rolls back every pending request, applies the buffered
 * responses and replays the rest. The processing flag forbids new requests or responses during a
 * pass.
 */
package com.jetbrains.rdclient.requests

import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedDeque

internal class SpeculativeQueueProcessor<TContext : Any, TReq : SpeculativeRequest<TContext>> {
	/**
	 * Starting at Long.MIN_VALUE lets any first id pass the strictly increasing check.
	 */
	private var lastSubmittedRequestId: Long = Long.MIN_VALUE

	/**
	 * Passed to every send call; only a RetryRequired response changes it, and each new value must
	 * be strictly larger.
	 */
	private var globalRetryTimestamp: Long = 0
	private val pendingRequestsQueue: ConcurrentLinkedDeque<TReq> = ConcurrentLinkedDeque()
	/**
	 * Success entries are matched against the head of pendingRequestsQueue, so they are expected
	 * in the same order the requests were submitted.
	 */
	private val pendingResponses = ArrayDeque<ChangeFromBackend<TContext, TReq>>()

	private enum class FastPathResult {
		// Processed successfully, nothing else to do
		Processed,

		// We should retry all existing requests
		JustRetry,

		// We should do full (expensive) rebase
		Rebase
	}

	private var processing = false

	fun submitRequest(request: TReq) {
		assert(!processing) { "Submitting requests: $request during processing is prohibited" }

		assert(lastSubmittedRequestId < request.uniqueId) { "request.uniqueId: ${request.uniqueId} must be more then previous id: $lastSubmittedRequestId" }
		lastSubmittedRequestId = request.uniqueId

		pendingRequestsQueue.add(request)
		request.send(globalRetryTimestamp)
	}

	/** Drops a request that was not sent yet. */
	fun removeRequest(request: TReq) {
		pendingRequestsQueue.remove(request)
	}

	fun onBackendResponse(response: ChangeFromBackend<TContext, TReq>) {
		assert(!processing) { "Submitting responses: $response during processing is prohibited" }

		pendingResponses.add(response)
	}

	fun process(context: TContext) {
		if (pendingResponses.isEmpty()) {
			return
		}

		// Taken before the fast path or rebase removes entries, so executed runs on every response
		// of this pass once handling has finished.
		val responsesCopy = pendingResponses.toList()
		val oldTimestamp = globalRetryTimestamp

		processing = true
		try {
			when (tryProcessWithoutPhysicalRebase(context)) {
				FastPathResult.Processed -> {}
				FastPathResult.JustRetry -> {
					// JustRetry is only produced after a RetryRequired response has raised the
					// timestamp, so it must have grown.
					assert(oldTimestamp < globalRetryTimestamp) { "Old timestamp: $oldTimestamp < globalRetryTimestamp: $globalRetryTimestamp" }
					resendPendingRequests()
				}
				FastPathResult.Rebase -> rebase(context, oldTimestamp)
			}

			assert(pendingResponses.isEmpty()) { "All pending responses must be processed" }
			responsesCopy.forEach {
				it.executed()
			}
		} finally {
			processing = false
		}
	}

	fun getPendingRequests(): List<TReq> {
		return pendingRequestsQueue.toList()
	}

	val isEmpty: Boolean
		get() = pendingRequestsQueue.isEmpty()

	private fun rebase(context: TContext, oldTimestamp: Long) {
		rollbackAllPendingRequests(false, context)
		applyAllPendingResponses(context)
		// Requests are sent again only if a RetryRequired in this pass, in either the fast path or
		// the rebase, changed the timestamp.
		rollForwardAllPendingRequests(false, context, oldTimestamp != globalRetryTimestamp)
	}

	private fun tryProcessWithoutPhysicalRebase(context: TContext): FastPathResult {
		val iterator = pendingResponses.iterator()

		var result = FastPathResult.Processed
		loop@while (iterator.hasNext()) {
			val response = iterator.next()
			when (response) {
				is BackendOriginatedChange<TContext, TReq> -> {
					// A backend change touching any pending request cannot simply be applied on
					// top, so the local requests must be undone first.
					if (pendingRequestsQueue.any { response.conflictsWith(it) }) {
						// We need to rebase
						return FastPathResult.Rebase
					}

					// Entries removed before a later Rebase result stay applied; rebase only
					// handles what is left in pendingResponses.
					iterator.remove()
					response.apply(context)
				}
				is BackendResponse.Success<TContext, TReq> -> {
					val request: TReq = pendingRequestsQueue.peek()
					assert(response.requestId == request.uniqueId) { "Unexpected response $response for $request" }

					when (response.compare(request, context)) {
						SpeculativelyEqualsResult.Equals -> {
							iterator.remove()
							completeRequest(response, request, context)
						}
						// Rolls back all pending requests virtually, applies the backend result to
						// the head request, then replays the remainder; completeRequest has
						// already polled the head.
						SpeculativelyEqualsResult.Equivalent -> {
							iterator.remove()
							rollbackAllPendingRequests(true, context)
							response.apply(true, request, context)
							completeRequest(response, request, context)
							rollForwardAllPendingRequests(true, context, false)
						}
						// Returning here leaves this response and all later ones buffered for
						// rebase to apply.
						SpeculativelyEqualsResult.Different -> return FastPathResult.Rebase
					}
				}
				is BackendResponse.RetryRequired<TContext, TReq> -> {
					iterator.remove()
					assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
					globalRetryTimestamp = response.newGlobalRetryTimestamp
					result = FastPathResult.JustRetry
					// Scanning continues, and a later Rebase result overrides JustRetry; rebase
					// then still sees the changed timestamp.
					continue@loop
				}
			}
		}

		return result
	}

	private fun rollbackAllPendingRequests(virtually: Boolean, context: TContext) {
		// Newest first, so each undo runs on the state its own request produced.
		val iterator = pendingRequestsQueue.descendingIterator()
		while (iterator.hasNext()) {
			val request = iterator.next()
			request.rollback(virtually, context)
		}
	}

	private fun applyAllPendingResponses(context: TContext) {
		val iterator = pendingResponses.iterator()
		while (iterator.hasNext()) {
			val response = iterator.next()
			when (response) {
				is BackendOriginatedChange<TContext, TReq> -> {
					response.apply(context)
				}
				is BackendResponse.Success<TContext, TReq> -> {
					val pendingRequest = pendingRequestsQueue.peek()
					if (pendingRequest.uniqueId != response.requestId) {
						throw IllegalStateException("Unexpected response: $response. Current first pending request is $pendingRequest")
					}

					response.apply(false, pendingRequest, context)
					completeRequest(response, pendingRequest, context)
				}

				is BackendResponse.RetryRequired<TContext, TReq> -> {
					assert(globalRetryTimestamp < response.newGlobalRetryTimestamp) { "Global retry timestamp must be less than new global retry timestamp" }
					globalRetryTimestamp = response.newGlobalRetryTimestamp
				}
			}
			// Every entry is removed, which leaves the buffer empty for the check in process.
			iterator.remove()
		}
	}

	private fun completeRequest(response: BackendResponse.Success<TContext, TReq>, request: TReq, context: TContext) {
		val firstRequest = pendingRequestsQueue.poll()
		// Compared by identity: the confirmed request must be exactly the queue head.
		assert(firstRequest === request) { "Expected request to be removed: $request, but actual: $firstRequest" }

		response.complete(request, context)
	}

	private fun rollForwardAllPendingRequests(virtually: Boolean, context: TContext, timestampChanged: Boolean) {
		for (request in pendingRequestsQueue) {
			request.replay(virtually, context)

			// After a real rebase with a changed retry timestamp the requests are sent again
			if (!virtually && timestampChanged) {
				request.send(globalRetryTimestamp)
			}
		}
	}

	/**
	 * Uses the current timestamp, e.g. raised from 3 to 4 by a RetryRequired, so every queued
	 * request goes out again with 4.
	 */
	private fun resendPendingRequests() {
		for (request in pendingRequestsQueue) {
			request.send(globalRetryTimestamp)
		}
	}
}
