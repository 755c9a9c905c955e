/*
 * Tracks sent messages awaiting acknowledgement, keyed by message id, and decides for each whether
 * to resend it, fail it or let it expire. Callers register a message with its continuation, then
 * call checkRetry with a retransmission timeout and markAcknowledged or markFailed as replies
 * arrive, while a loop started at construction sweeps out messages past their TTL. All map and
 * counter access goes through one mutex. Each terminal path sets the status, bumps a counter,
 * fires the optional callbacks and then finishes the PendingDelivery, and dispose fails whatever
 * is left.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.fenmeto.meshed.protocol.DeliveryStatus

/**
 * RSP Retransmission Manager.
 *
 * Manages retry state machine and retransmission logic:
 * - Retry once the retransmission timeout has elapsed
 * - Delivery status callbacks
 * - Expiration handling
 * - Failure tracking
 *
 * GUARANTEES:
 * - Thread-safe retry tracking via Mutex
 * - Automatic expiration based on message TTL
 * - Status transition callbacks
 * - All pending messages are failed on disposal
 */
class RetransmissionManager(
    private val scope: CoroutineScope,
    private val checkIntervalMs: Long = 100,
    private val onRetransmit: (RspMessage) -> Unit
) {

    /**
     * Guards pendingDeliveries and the counters; the private helpers are only ever called while it
     * is held.
     */
    private val mutex = Mutex()
    /**
     * One entry per message id; registering the same id again replaces the earlier entry.
     */
    private val pendingDeliveries = mutableMapOf<String, PendingDelivery>()

    // Metrics
    private var totalRetransmissions = 0
    /**
     * Counters only grow; getMetrics reads them with the map size under the lock, so the snapshot
     * is consistent.
     */
    private var totalExpired = 0
    private var totalFailed = 0

    // Background job for retry checking
    private var retryJob: Job? = null

    // Callbacks for delivery status changes
    var onStatusChange: ((String, DeliveryStatus) -> Unit)? = null
    /**
     * All callbacks run while the mutex is held, and kotlinx Mutex is not reentrant, so a callback
     * must not call a suspending method of this class.
     */
    var onExpired: ((String) -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null

    init {
        // The loop starts as soon as the object is built and runs until dispose or the scope
        // cancels it.
        startRetryTimer()
    }

    /** Register a pending delivery */
    suspend fun registerPending(message: RspMessage, continuation: Continuation<Unit>) {
        mutex.withLock {
            // A message with a null id is ignored and never tracked.
            val messageId = message.id ?: return@withLock
            val pending = PendingDelivery(
                message = message,
                lastSentAt = System.currentTimeMillis(),
                continuation = continuation
            )
            // checkRetry measures elapsed time from lastSentAt, which performRetry moves forward
            // on each resend.
            pendingDeliveries[messageId] = pending
        }
    }

    /** Mark message as acknowledged */
    suspend fun markAcknowledged(messageId: String?): Boolean {
        return mutex.withLock {
            if (messageId == null) return@withLock false
            // Removing first means a second acknowledgement for the same id returns false and
            // fires nothing.
            val pending = pendingDeliveries.remove(messageId) ?: return@withLock false

            pending.status = DeliveryStatus.ACKNOWLEDGED
            onStatusChange?.invoke(messageId, DeliveryStatus.ACKNOWLEDGED)
            pending.complete()
            true
        }
    }

    /** Mark delivery as failed with error */
    suspend fun markFailed(messageId: String?, error: RspError) {
        mutex.withLock {
            if (messageId == null) return@withLock
            // An unknown or already finished id is a no-op and is not counted.
            val pending = pendingDeliveries.remove(messageId) ?: return@withLock

            pending.status = DeliveryStatus.FAILED
            totalFailed++
            onStatusChange?.invoke(messageId, DeliveryStatus.FAILED)
            onFailed?.invoke(messageId)
            pending.fail(error)
        }
    }

    /** Remove pending delivery (for cleanup) */
    suspend fun removePending(messageId: String?) {
        mutex.withLock {
            if (messageId == null) return@withLock
            // Drops the entry without changing its status, firing callbacks or finishing it.
            pendingDeliveries.remove(messageId)
        }
    }

    /** Get current pending delivery (read-only) */
    suspend fun getPending(messageId: String?): PendingDelivery? {
        return mutex.withLock {
            if (messageId == null) return@withLock null
            // Callers get a copy, so they cannot alter the tracked entry's status or lastSentAt.
            pendingDeliveries[messageId]?.copy() // Return copy
        }
    }

    /** Get count of pending deliveries */
    suspend fun getPendingCount(): Int {
        return mutex.withLock { pendingDeliveries.size }
    }

    /** Get and perform retry if needed */
    suspend fun checkRetry(messageId: String?, rto: Long): Boolean {
        return mutex.withLock {
            if (messageId == null) return@withLock false
            val pending = pendingDeliveries[messageId] ?: return@withLock false

            val now = System.currentTimeMillis()
            // With rto 500, a send 400 ms ago returns false; at 501 ms the expiry and retry checks
            // run. Exactly rto elapsed still counts as not yet.
            val timeSinceLastSend = now - pending.lastSentAt

            // Check if time to retry
            if (timeSinceLastSend <= rto) {
                return@withLock false // Not time yet
            }

            // Check if expired
            if (pending.message.isExpired) {
                // Expiry is checked before the retry budget, so an expired message is reported as
                // expired even with retries left.
                pendingDeliveries.remove(messageId)
                handleExpired(messageId, pending)
                return@withLock false
            }

            // Check retry count
            if (pending.message.retryCount < pending.message.priority.getMaxRetries()) {
                // With maxRetries 3, retryCount 0, 1 and 2 allow a resend; at 3 the message fails.
                performRetry(messageId, pending, now)
                return@withLock true
            }

            // Max retries exceeded
            pendingDeliveries.remove(messageId)
            handleMaxRetries(messageId, pending)
            // True is returned only when a resend was triggered.
            return@withLock false
        }
    }

    /** Get current metrics */
    suspend fun getMetrics(): RetransmissionMetrics {
        return mutex.withLock {
            RetransmissionMetrics(
                totalRetransmissions = totalRetransmissions,
                totalExpired = totalExpired,
                totalFailed = totalFailed,
                pendingCount = pendingDeliveries.size
            )
        }
    }

    /** Dispose and fail all pending */
    fun dispose() {
        retryJob?.cancel()
        // dispose is not suspending, so runBlocking blocks the calling thread until the lock is
        // free.
        runBlocking {
            mutex.withLock {
                // Entries are failed with Disposed without status callbacks or counter changes.
                pendingDeliveries.values.forEach { it.fail(RspError.Disposed) }
                pendingDeliveries.clear()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /** Start the background retry timer */
    private fun startRetryTimer() {
        retryJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first sweep runs checkIntervalMs after
                // construction.
                delay(checkIntervalMs)
                checkExpiredMessages()
            }
        }
    }

    private suspend fun checkExpiredMessages() {
        mutex.withLock {
            val now = System.currentTimeMillis()
            // Ids are gathered into a separate map first, so removal below does not touch a map
            // being iterated.
            val toExpire = pendingDeliveries.filter { (_, pending) ->
                pending.message.isExpired
            }.keys

            for (messageId in toExpire) {
                val pending = pendingDeliveries.remove(messageId) ?: continue
                handleExpired(messageId, pending)
            }
        }
    }

    private fun performRetry(messageId: String, pending: PendingDelivery, now: Long) {
        pending.message.retryCount++
        pending.lastSentAt = now
        totalRetransmissions++
        onStatusChange?.invoke(messageId, DeliveryStatus.SENT)
        // onRetransmit runs synchronously under the lock, with the incremented retryCount already
        // on the message.
        onRetransmit(pending.message)
    }

    private fun handleExpired(messageId: String, pending: PendingDelivery) {
        pending.status = DeliveryStatus.EXPIRED
        totalExpired++
        onStatusChange?.invoke(messageId, DeliveryStatus.EXPIRED)
        onExpired?.invoke(messageId)
        pending.fail(RspError.Expired(messageId))
    }

    /**
     * Same callback order as markFailed, but the error is RspError.Failed.
     */
    private fun handleMaxRetries(messageId: String, pending: PendingDelivery) {
        pending.status = DeliveryStatus.FAILED
        totalFailed++
        onStatusChange?.invoke(messageId, DeliveryStatus.FAILED)
        onFailed?.invoke(messageId)
        pending.fail(RspError.Failed(messageId))
    }
}
