/*
 * Holds a caller suspended on one request until a response or an error arrives. complete hands
 * back the response and fail throws the error. Only the first of them takes effect.
 */
package pro.fenmeto.meshed.application

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Pending request for timeout handling.
 */
class PendingRequest(
    val id: String?,
    val destination: String?,
    val service: String?,
    val sentAt: Long,
    val timeout: Long,
    private val continuation: Continuation<RequestMessage>
) {
    private val lock = Any()
    private var isCompleted = false
    var status: RequestStatus = RequestStatus.PENDING

    val isExpired: Boolean
        get() = System.currentTimeMillis() - sentAt > timeout

    fun complete(response: RequestMessage) {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
            // Only a successful response sets COMPLETED.
            status = RequestStatus.COMPLETED
        }
        continuation.resume(response)
    }

    fun fail(error: RequestResponseError) {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        continuation.resumeWithException(error)
    }
}
