/*
 * Tracks one sent message that is awaiting acknowledgment, and wakes the suspended sender exactly
 * once with either success or an RspError. complete and fail both claim a one-shot flag under a
 * lock, then resume outside it.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlin.coroutines.Continuation
import pro.fenmeto.meshed.protocol.DeliveryStatus

/**
 * Pending delivery with retries
 */
data class PendingDelivery(
    var message: RspMessage,
    var lastSentAt: Long,
    private val continuation: Continuation<Unit>
) {
    var status: DeliveryStatus = DeliveryStatus.SENT
    private var isCompleted = false
    private val lock = Any()

    /**
     * Complete this delivery successfully
     */
    fun complete() {
        synchronized(lock) {
            // A later complete or fail returns here, because a Continuation may be resumed at most
            // once.
            if (isCompleted) return
            isCompleted = true
        }
        // Resuming after the lock is released means the woken coroutine never runs while holding
        // it.
        continuation.resumeWith(Result.success(Unit))
    }

    /**
     * Fail this delivery
     */
    fun fail(error: RspError) {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        continuation.resumeWith(Result.failure(error))
    }

    /**
     * Create a copy
     */
    fun copy() = PendingDelivery(message, lastSentAt, continuation).also {
        it.status = status
    }
}
