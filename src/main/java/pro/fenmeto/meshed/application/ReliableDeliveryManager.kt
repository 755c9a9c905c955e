/*
 * Sends messages that must be acknowledged and receives them in order over a transport reached
 * only through onSend. A send assigns a per-destination sequence number, registers a pending entry
 * and suspends until that entry is completed or failed. A background loop started at construction
 * resends unacknowledged messages, and fails them once the priority's retry limit or the message
 * TTL runs out. Incoming packets are routed by their first byte to message or acknowledgment
 * handling; received messages are de-duplicated by id, acknowledged and released in sequence order
 * per source. One mutex serialises the shared maps and counters, and dispose must be called to
 * stop the loop.
 */
package pro.fenmeto.meshed.application

import java.lang.System.currentTimeMillis
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reliable Delivery Manager.
 *
 * Provides acknowledged delivery with retries, duplicate suppression and
 * optional ordering over unreliable mesh network transports.
 */
class ReliableDeliveryManager(
    private val deviceId: String?,
    private val retryIntervalMs: Long = 1000L,
    private val windowSize: Int = 16,
    private val orderingEnabled: Boolean = true,
    private val onSend: (ByteArray, String) -> Unit,
) {
    /**
     * Serialises send setup, incoming message and ack handling, the retry scan and metric reads,
     * since the counters below are plain vars.
     */
    private val mutex = Mutex()
    /**
     * The SupervisorJob keeps a failing child, such as a cancellation cleanup, from cancelling the
     * retry loop; dispose cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // State
    private val pendingDeliveries = ConcurrentHashMap<String, PendingDelivery>()
    /**
     * Next sequence number to assign per destination; a null destination uses the key "".
     */
    private val outgoingSequence = ConcurrentHashMap<String, Int>()
    /**
     * Next sequence number expected from each source, for this device or for all; a missing entry
     * means 0.
     */
    private val expectedSequence = ConcurrentHashMap<String, Int>()
    /**
     * Out-of-order messages per source, keyed by sequence number, waiting for the gap before them
     * to fill.
     */
    private val receiveBuffer = ConcurrentHashMap<String, MutableMap<Int, ReliableMessage>>()
    /**
     * Ids already handed to onDeliver, used to recognise retransmissions and acknowledge them
     * again.
     */
    private val deliveredIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Combined with deviceId to form ids; the third message from device "A" gets "A-msg-3".
     */
    private var messageCounter = 0

    // Callbacks
    var onDeliver: ((ReliableMessage) -> Unit)? = null
    /**
     * Called with a message id and ACKNOWLEDGED, FAILED or EXPIRED.
     */
    var onStatusChange: ((String, DeliveryStatus) -> Unit)? = null

    // Retry timer
    private var retryJob: Job? = null

    // Metrics
    private var totalSent = 0
    private var totalAcknowledged = 0
    private var totalFailed = 0
    private var totalExpired = 0
    /**
     * Summed with latencyCount to give the average in getMetrics.
     */
    private var latencySum = 0L
    private var latencyCount = 0

    init {
        // Each instance therefore runs a coroutine from construction until dispose.
        startRetryTimer()
    }

    private fun startRetryTimer() {
        retryJob = scope.launch {
            while (isActive) {
                // An entry is resent only when more than retryIntervalMs has passed since its last
                // send, so a resend comes between one and two intervals after it.
                delay(retryIntervalMs)
                processRetries()
            }
        }
    }

    /**
     * Dispose the manager and cancel all pending operations.
     */
    fun dispose() {
        retryJob?.cancel()
        scope.cancel()
        // Failing before clearing lets every suspended sender resume with the Disposed error.
        pendingDeliveries.values.forEach { it.fail(ReliableDeliveryError.Disposed) }
        pendingDeliveries.clear()
    }

    /**
     * Send a reliable message.
     *
     * @param destination Target device ID.
     * @param data Message payload.
     * @param priority Delivery priority.
     * @param ttlMs Time-to-live in milliseconds.
     */
    suspend fun send(
        destination: String?,
        data: ByteArray,
        priority: DeliveryPriority = DeliveryPriority.NORMAL,
        ttlMs: Int? = null,
    ) {
        // The sequence number, counter and id are assigned under the lock, so concurrent sends
        // never share a sequence number or an id.
        val (id, message) = mutex.withLock {
            val seqNum: Int = getNextSequence(destination)
            messageCounter++
            val id: String = deviceId + "-msg-" + messageCounter

            // A missing ttlMs becomes 60000 ms.
            val message = ReliableMessage(
                id = id,
                sequenceNumber = seqNum,
                source = deviceId,
                destination = destination,
                data = data,
                priority = priority,
                timestamp = currentTimeMillis(),
                ttlMs = ttlMs ?: 60000,
            )
            ++totalSent

            id to message
        }

        // Wait outside the lock so that incoming acknowledgments can complete the delivery
        suspendCancellableCoroutine<Unit> { continuation ->
            pendingDeliveries[id] =
                PendingDelivery(
                    message,
                    currentTimeMillis(),
                    continuation,
                )

            // Transmitting only after the pending entry is stored means an acknowledgment that
            // arrives at once still finds it.
            try {
                transmit(message)
            } catch (e: Exception) {
                pendingDeliveries.remove(id)
                // The message never went out, so its sequence number goes to the next send (unless
                // a later send took one already); else the receiver would wait for it for ever.
                outgoingSequence.replace(message.destination ?: "", message.sequenceNumber + 1, message.sequenceNumber)
                throw e
            }

            // The cancellation handler cannot suspend, so removal of the entry, which needs the
            // lock, is launched on the scope.
            continuation.invokeOnCancellation {
                scope.launch { handleCancellation(id) }
            }
        }
    }

    /**
     * Returns the current value and stores the next, so the first message to a destination gets 0,
     * matching the receiver's default expected value.
     */
    private fun getNextSequence(destination: String?): Int {
        val key = destination ?: ""
        val current = outgoingSequence[key] ?: 0
        outgoingSequence[key] = current + 1
        return current
    }

    private fun transmit(message: ReliableMessage) {
        // Type byte 1 marks a message packet
        val packet = byteArrayOf(1) + message.encode()
        // A null destination is passed to onSend as "".
        onSend(packet, message.destination ?: "")
    }

    private suspend fun handleCancellation(id: String): PendingDelivery? = mutex.withLock {
        pendingDeliveries.remove(id)
    }

    /**
     * Process incoming data.
     *
     * @param data Raw bytes.
     * @param senderId Sender's device ID.
     */
    suspend fun processIncoming(data: ByteArray, senderId: String?) {
        // Empty packets are ignored, and type bytes other than 1 and 2 fall through the when and
        // are dropped.
        if (data.isEmpty()) return
        val type = data[0]
        val payload = data.drop(1).toByteArray()

        when (type) {
            1.toByte() -> handleMessage(payload, senderId)
            2.toByte() -> handleAck(payload)
        }
    }

    private suspend fun handleMessage(data: ByteArray, senderId: String?) {
        mutex.withLock {
            // Undecodable messages, messages for another device, and messages with no sender or no
            // id are dropped without any acknowledgment.
            val message = ReliableMessage.decode(data) ?: return
            if (!message.destination.isNullOrEmpty() && message.destination != deviceId) return
            val sender = senderId ?: return
            val msgId = message.id ?: return

            // Check for duplicate
            if (deliveredIds.contains(msgId)) {
                // Resend ACK
                sendAck(msgId, sender, AckType.DELIVERED)
                // A duplicate is acknowledged as DELIVERED again, in case the earlier
                // acknowledgment was lost, but it is not delivered twice.
                return
            }

            // Send received ACK
            if (message.requiresAck) {
                // The RECEIVED acknowledgment goes out before ordering, so it is sent even for a
                // message that is then buffered or dropped as old.
                sendAck(msgId, sender, AckType.RECEIVED)
            }

            // Handle ordering
            if (orderingEnabled) {
                bufferForOrdering(message)
            } else {
                deliverMessage(message)
            }
        }
    }

    private fun bufferForOrdering(message: ReliableMessage) {
        // The sender counts per destination, so messages to all ("") keep their own count.
        val source: String = (message.source ?: "") + "/" + message.destination.orEmpty()
        val expected: Int = expectedSequence[source] ?: 0

        // With expected 3 and windowSize 16, sequence 3 is delivered, 4 to 18 are buffered, and 19
        // or more, or anything below 3, is dropped silently; the Long subtraction keeps the
        // difference from overflowing.
        if (message.sequenceNumber == expected) {
            // Deliver in order
            deliverMessage(message)
            expectedSequence[source] = expected + 1

            // Deliver buffered messages
            deliverBuffered(source)
        } else if (message.sequenceNumber > expected &&
            message.sequenceNumber.toLong() - expected < windowSize
        ) {
            // Buffer for later, within the receive window
            val buffer = receiveBuffer.getOrPut(source) { mutableMapOf() }
            // A repeated sequence number replaces the buffered message.
            buffer[message.sequenceNumber] = message
        }
        // Ignore old messages (sequenceNumber < expected)
    }

    /**
     * Drains consecutive entries from the expected number: with 4, 5 and 7 buffered and 4
     * expected, it delivers 4 and 5, sets expected to 6 and leaves 7 buffered.
     */
    private fun deliverBuffered(source: String) {
        val buffer = receiveBuffer[source] ?: return
        var expected: Int = expectedSequence[source] ?: 0

        while (true) {
            val next = buffer.remove(expected) ?: break
            deliverMessage(next)
            expected++
        }

        expectedSequence[source] = expected
    }

    private fun deliverMessage(message: ReliableMessage) {
        // A message without an id is neither recorded nor delivered.
        val messageId = message.id ?: return
        // The id is recorded before onDeliver runs, so a retransmission arriving later is treated
        // as a duplicate.
        deliveredIds.add(messageId)

        // Send delivered ACK
        sendAck(messageId, message.source ?: "", AckType.DELIVERED)

        onDeliver?.invoke(message)

        // Cleanup old delivered IDs
        if (deliveredIds.size > 10000) {
            // Past 10000 entries, 5000 are removed in the set's iteration order; a removed id that
            // arrives again is treated as new.
            val toRemove = deliveredIds.take(5000)
            deliveredIds.removeAll(toRemove.toSet())
        }
    }

    private fun sendAck(messageId: String, destination: String, type: AckType) {
        val ack = Acknowledgment(
            messageId = messageId,
            type = type,
            from = deviceId,
            timestamp = currentTimeMillis(),
        )

        // Type byte 2 marks an acknowledgment packet
        val packet = byteArrayOf(2) + ack.encode()
        onSend(packet, destination)
    }

    private suspend fun handleAck(data: ByteArray) {
        mutex.withLock {
            val ack = Acknowledgment.decode(data) ?: return
            val ackMsgId = ack.messageId ?: return
            // Acknowledgments for ids no longer pending (completed, cancelled or failed) are
            // ignored.
            val pending = pendingDeliveries[ackMsgId] ?: return

            // Only DELIVERED and READ complete the sender; other types leave it suspended and
            // pending.
            if (ack.type == AckType.DELIVERED || ack.type == AckType.READ) {
                pendingDeliveries.remove(ackMsgId)
                pending.status = DeliveryStatus.ACKNOWLEDGED
                ++totalAcknowledged

                // Track latency
                val latency: Long = currentTimeMillis() - pending.message.timestamp
                // Latency runs from message creation, so it includes any retries.
                latencySum += latency
                latencyCount++

                onStatusChange?.invoke(ackMsgId, DeliveryStatus.ACKNOWLEDGED)
                pending.complete()
            }
        }
    }

    /**
     * Ids are first collected and then handled in two passes, so the map is not changed while it
     * is being scanned.
     */
    private suspend fun processRetries() = mutex.withLock {
        val now: Long = currentTimeMillis()
        val toRetry = mutableListOf<String>()
        val toFail = mutableListOf<String>()

        for ((id, pending) in pendingDeliveries) {
            // Check expiry
            if (pending.message.isExpired()) {
                toFail.add(id)
                continue
            }

            // Check retry
            val elapsed: Long = now - pending.lastSentAt
            if (elapsed > retryIntervalMs) {
                // With maxRetries 3, retryCount values 0 to 2 trigger a resend, so a message goes
                // out at most four times before it fails.
                if (pending.message.retryCount < pending.message.priority.getMaxRetries()) {
                    toRetry.add(id)
                } else {
                    toFail.add(id)
                }
            }
        }

        // Process retries
        for (id in toRetry) {
            val pending = pendingDeliveries[id] ?: continue
            // The count is raised on the stored message itself, so the next scan sees it.
            pending.message.retryCount++
            pending.lastSentAt = now
            transmit(pending.message)
        }

        // Process failures
        for (id in toFail) {
            val pending = pendingDeliveries.remove(id) ?: continue
            // Expiry is checked again here to decide between the EXPIRED and FAILED outcomes.
            val isExpiry: Boolean = pending.message.isExpired()
            val status: DeliveryStatus = if (isExpiry) DeliveryStatus.EXPIRED else DeliveryStatus.FAILED

            if (status == DeliveryStatus.EXPIRED) {
                totalExpired++
                pending.fail(ReliableDeliveryError.Expired(id))
            } else {
                totalFailed++
                pending.fail(ReliableDeliveryError.Failed(id))
            }

            pending.status = status
            onStatusChange?.invoke(id, status)
        }
    }

    /**
     * Get delivery metrics.
     */
    suspend fun getMetrics(): DeliveryMetrics = mutex.withLock {
        // Cancelled sends are not counted; 8 acknowledged, 1 failed and 1 expired give a success
        // rate of 0.8.
        val total: Int = totalAcknowledged + totalFailed + totalExpired
        DeliveryMetrics(
            totalSent = totalSent,
            totalAcknowledged = totalAcknowledged,
            totalFailed = totalFailed,
            totalExpired = totalExpired,
            pendingCount = pendingDeliveries.size,
            averageLatencyMs = (if (latencyCount > 0) latencySum.toDouble() / latencyCount else 0.0),
            deliveryRate = (if (total > 0) totalAcknowledged.toDouble() / total else 0.0),
        )
    }

    /**
     * Read without the mutex, so it is only a snapshot of the map size.
     */
    val pendingCount: Int
        /**
         * Get pending delivery count.
         */
        get() = pendingDeliveries.size
}
