/*
 * Holds the suspended sender of one reliable message until delivery ends. complete or fail resumes
 * the sender once, and later calls do nothing.
 */
package pro.fenmeto.meshed.application

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Tracks pending message delivery.
 */
class PendingDelivery(
    var message: ReliableMessage,
    var lastSentAt: Long,
    private val continuation: Continuation<Unit>
) {
    /**
     * status begins at SENT, and neither complete nor fail changes it.
     */
    var status: DeliveryStatus = DeliveryStatus.SENT
    private val lock = Any()
    private var isCompleted = false

    fun complete() {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        continuation.resume(Unit)
    }

    fun fail(error: ReliableDeliveryError) {
        synchronized(lock) {
            if (isCompleted) return
            isCompleted = true
        }
        continuation.resumeWithException(error)
    }
}
