package pro.fenmeto.meshed.protocol.rsp

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.fenmeto.meshed.protocol.DeliveryMetrics
import pro.fenmeto.meshed.protocol.DeliveryPriority
import pro.fenmeto.meshed.protocol.DeliveryStatus
import pro.fenmeto.meshed.protocol.ReliableDelivery

/**
 * Main Reliable Stream Protocol implementation.
 *
 * Provides TCP-like reliability over unreliable mesh networks:
 * - Message sequencing and reordering
 * - Acknowledgment-based delivery confirmation
 * - Automatic retransmission
 * - Flow control via sliding window
 * - Congestion control
 *
 * @param deviceId Local device identifier
 * @param scope Coroutine scope for protocol operations
 * @param acknowledgmentManager Manager for handling ACKs
 * @param flowController Flow controller for sliding window
 * @param congestionController Congestion controller
 * @param retransmissionManager Manager for retransmissions
 * @param onSend Callback to send data to a destination
 */
class ReliableStreamProtocol(
    private val deviceId: String?,
    private val scope: CoroutineScope,
    private val acknowledgmentManager: AcknowledgmentManager,
    private val flowController: FlowController,
    private val congestionController: CongestionController,
    private val retransmissionManager: RetransmissionManager,
    override var orderingEnabled: Boolean = true,
    private val onSend: (data: ByteArray, destination: String) -> Unit
) : ReliableDelivery {

    private val mutex = Mutex()

    // Sequence number tracking
    private var messageCounter: Int = 0

    // Receive buffering for out-of-order messages
    private val receiveBuffer = mutableMapOf<String, MutableMap<Int, RspMessage>>()  // source -> {seq -> message}
    private val expectedSequence = mutableMapOf<String, Int>()  // source -> next expected seq

    // Delivered messages (for duplicate detection)
    private val deliveredIds = mutableSetOf<String>()

    // Metrics
    private var totalSent: Int = 0
    private var totalAcknowledged: Int = 0
    private var latencySum: Long = 0
    private var latencyCount: Int = 0

    private var onDeliver: ((RspMessage) -> Unit)? = null
    private var onStatusChange: ((messageId: String, status: DeliveryStatus) -> Unit)? = null

    private var flowControlJob: Job? = null

    init {
        // Wire up component callbacks
        wireUpComponents()

        // Start periodic flow control advertisements
        startFlowControlTimer()
    }

    /**
     * Wire up callbacks between protocol components.
     */
    private fun wireUpComponents() {
        // Acknowledgment manager callbacks
        acknowledgmentManager.onAckReceived = { messageId, ackType, from, latencyMs ->
            handleAckReceived(messageId, from, latencyMs)
        }

        acknowledgmentManager.onStatusChange = { messageId, status ->
            onStatusChange?.invoke(messageId, status)
        }

        // Retransmission manager callbacks
        retransmissionManager.onStatusChange = { messageId, status ->
            onStatusChange?.invoke(messageId, status)
        }

        retransmissionManager.onExpired = { messageId ->
            scope.launch { expiredDelivery(messageId) }
        }

        retransmissionManager.onFailed = { messageId ->
            scope.launch { failedDelivery(messageId) }
        }

        // Congestion controller callbacks (currently ignored)
        congestionController.onCongestionEvent = { peer, eventType ->
        }

        congestionController.onRttUpdate = { peer, rtt, rto ->
        }
    }

    /**
     * Send data with reliable delivery guarantee.
     *
     * @param destination Target device
     * @param data Payload data
     * @param priority Delivery priority
     * @throws CongestionControl If send window is full
     */
    override suspend fun send(
        destination: String?,
        data: ByteArray,
        priority: DeliveryPriority
    ) {
        // RspCodec writes the data length in two bytes
        require(data.size <= 0xFFFF) { "Data too long" }

        // The mutex covers numbering only: handleMessage needs it while this send awaits its ACK
        val message = mutex.withLock {
        val ttl = 60000
        val target = destination ?: return@withLock null

        // Wait for flow control and congestion control
        val effectiveWindow = congestionController.getEffectiveWindowSize(target)

        while (!flowController.canSend(target, effectiveWindow)) {
            // Wait a bit before retrying
            kotlinx.coroutines.delay(10)

            // Check if still blocked
            if (flowController.getAvailableSpace(target, effectiveWindow) == 0) {
                throw RspError.CongestionControl("Send window full for $destination")
            }
        }

        // Get next sequence number
        val sequenceNumber = flowController.markSent(target)

        val messageId = "$deviceId-msg-${++messageCounter}"

        // Create message
        val message = RspMessage(
            id = messageId,
            sequenceNumber = sequenceNumber,
            source = deviceId,
            destination = target,
            data = data,
            priority = priority,
            timestamp = System.currentTimeMillis(),
            ttlMs = ttl
        )

        totalSent++

        // Register for acknowledgment
        acknowledgmentManager.registerPendingAck(messageId, target)
        message
        } ?: return

        // Send and wait for acknowledgment
        suspendCancellableCoroutine<Unit> { continuation ->
            scope.launch {
                sendAndAwaitAck(
                    message = message,
                    continuation = continuation,
                    messageId = message.id ?: return@launch
                )
            }
        }
    }

    /**
     * Process incoming protocol data.
     */
    override fun processIncoming(data: ByteArray, source: String?) {
        if (data.isEmpty()) return

        val type = data[0].toInt()
        val payload = data.copyOfRange(1, data.size)

        when (type) {
            0x01 -> {
                // RSP message
                scope.launch { handleMessage(payload, source) }
            }
            0x02 -> {
                // ACK
                scope.launch {
                    acknowledgmentManager.processAck(payload)
                }
            }
            0x03 -> {
                // Window update
                scope.launch {
                    flowController.processWindowUpdate(source, data)
                }
            }
        }
    }

    /**
     * Handle received RSP message.
     */
    private suspend fun handleMessage(data: ByteArray, sourceId: String?) = mutex.withLock {
        val message = RspCodec.decode(data) ?: return@withLock

        // Check if for us
        if (message.destination != deviceId) return@withLock

        // Duplicate detection
        if (message.id in deliveredIds) {
            // Resend ACK
            acknowledgmentManager.sendAck(message.id, sourceId, AckType.DELIVERED)
            return@withLock
        }

        // Send ACK if required
        if (message.requiresAck) {
            acknowledgmentManager.sendAck(message.id, sourceId, AckType.RECEIVED)
        }

        // Handle based on ordering mode
        val acceptable = flowController.processReceivedMessage(sourceId, message.sequenceNumber)

        val sender = sourceId ?: return@withLock

        if (!orderingEnabled) {
            // Deliver immediately, ignore sequence
            deliverMessage(message)
            return@withLock
        }

        if (!acceptable) {
            // Out of window - buffer anyway in case window advances
            receiveBuffer
                .getOrPut(sender) { mutableMapOf() }[message.sequenceNumber] = message
            return@withLock
        }

        // In-order - deliver immediately
        deliverMessage(message)
        val nextExpected = (expectedSequence[sender] ?: 0) + 1
        flowController.advanceReceiveWindow(sender, nextExpected)
        expectedSequence[sender] = nextExpected

        // Deliver any buffered consecutive messages
        deliverBuffered(sender)
    }

    /**
     * Deliver buffered consecutive messages.
     */
    private suspend fun deliverBuffered(sourceId: String?) {
        val source = sourceId ?: return
        val buffered = receiveBuffer[source] ?: return
        var expected = expectedSequence[source] ?: 0

        while (true) {
            val nextMessage = buffered.remove(expected) ?: break
            deliverMessage(nextMessage)
            expected++
        }

        expectedSequence[source] = expected
        flowController.advanceReceiveWindow(source, expected)
    }

    /**
     * Deliver a message to the application layer.
     */
    private fun deliverMessage(message: RspMessage) {
        val messageId = message.id ?: return
        val from = message.source ?: return

        deliveredIds.add(messageId)

        // Send delivery confirmation
        acknowledgmentManager.sendAck(messageId, from, AckType.DELIVERED)

        // Deliver to application
        onDeliver?.invoke(message)

        // Cleanup old delivered IDs (drop the oldest 5000 once over 10000)
        if (deliveredIds.size > 10000) {
            deliveredIds.take(5000).forEach { deliveredIds.remove(it) }
        }
    }

    /**
     * Transmit data to destination (called by RSP internals).
     */
    internal fun transmit(message: RspMessage) {
        val destination = message.destination ?: return
        val data = byteArrayOf(0x01) + RspCodec.encode(message)
        onSend(data, destination)
    }

    /**
     * Handle ACK received (update metrics and congestion control).
     */
    private fun handleAckReceived(messageId: String?, from: String?, latencyMs: Long) {
        val msgId = messageId ?: return
        val sender = from ?: return
        scope.launch {
            // Read the pending entry before markAcknowledged removes it
            val message = retransmissionManager.getPending(msgId)

            // Mark as acknowledged in retransmission manager
            val acknowledged = retransmissionManager.markAcknowledged(msgId)

            if (acknowledged) {
                totalAcknowledged++
                latencySum += latencyMs
                latencyCount++

                // Update congestion controller
                congestionController.updateRtt(sender, latencyMs)

                // Mark as acknowledged in flow controller
                if (message != null) {
                    flowController.markAcknowledged(sender, message.message.sequenceNumber)
                }

                // Increase window
                congestionController.onAckReceived(sender, true)
            }
        }
    }

    /**
     * Cleanup after delivery failure.
     */
    internal suspend fun cleanupAfterFailure(messageId: String?) {
        val msgId = messageId ?: return
        acknowledgmentManager.removePendingAck(msgId)
    }

    /*
     * Suspending callable that runs the protocol's cleanupAfterFailure for one message id.
     */
    private suspend fun expiredDelivery(messageId: String) {
        cleanupAfterFailure(messageId)
    }

    /*
     * Suspending callable that runs the protocol's cleanupAfterFailure for one message id.
     */
    private suspend fun failedDelivery(messageId: String) {
        cleanupAfterFailure(messageId)
    }

    /*
     * Sends a message for a caller suspended on a continuation. It registers the message and
     * continuation with the retransmission manager, transmits the message, then attaches a handler so
     * that cancelling the caller clears that id's pending entries.
     */
    private suspend fun sendAndAwaitAck(
        message: RspMessage,
        continuation: CancellableContinuation<Unit>,
        messageId: String,
    ) {
        retransmissionManager.registerPending(message, continuation)

        // Send the message
        transmit(message)

        // Handle cancellation
        continuation.invokeOnCancellation(sendFailure(messageId))
    }

    /*
     * Cancellation callback for one message id: since the callback cannot suspend, it launches the
     * suspending cleanup on the protocol's scope and ignores the cause.
     */
    private fun sendFailure(id: String): (Throwable?) -> Unit = { cause: Throwable? ->
        scope.launch {
            sendCleanup(id)
        }
    }

    /*
     * Removes one message id's pending retransmission entry and its pending acknowledgment entry from
     * the protocol's two managers.
     */
    private suspend fun sendCleanup(id: String) {
        retransmissionManager.removePending(id)
        acknowledgmentManager.removePendingAck(id)
    }

    /**
     * Start periodic timer for flow control advertisements.
     */
    private fun startFlowControlTimer() {
        flowControlJob = scope.launch {
            while (isActive) {
                kotlinx.coroutines.delay(100L)
                checkFlowControlWindows()
            }
        }
    }

    /**
     * Check flow control windows and send updates if needed.
     */
    private suspend fun checkFlowControlWindows() {
        val activePeers = flowController.getActivePeers()

        // Send window updates where needed
        activePeers.forEach { peer ->
            if (flowController.shouldAdvertiseWindow(peer)) {
                flowController.sendWindowUpdate(peer)
            }
        }

        // Retransmit each unacknowledged message once its peer's RTO has passed
        acknowledgmentManager.getPendingAcks().values.forEach { pending ->
            val rto = congestionController.getRto(pending.destination)
            if (retransmissionManager.checkRetry(pending.messageId, rto)) {
                congestionController.onTimeout(pending.destination)
            }
        }
    }

    /**
     * Get RSP-specific metrics (detailed protocol metrics).
     */
    suspend fun getRspMetrics(): RspMetrics = mutex.withLock {
        val retransmissionMetrics = retransmissionManager.getMetrics()

        val totalDelivered = totalAcknowledged
        val totalFailed = retransmissionMetrics.totalFailed
        val totalExpired = retransmissionMetrics.totalExpired
        val total = totalDelivered + totalFailed + totalExpired

        RspMetrics(
            totalSent = totalSent,
            totalAcknowledged = totalDelivered,
            totalFailed = totalFailed,
            totalExpired = totalExpired,
            totalRetransmissions = retransmissionMetrics.totalRetransmissions,
            pendingCount = retransmissionMetrics.pendingCount,
            averageLatencyMs = if (latencyCount > 0) {
                latencySum.toDouble() / latencyCount
            } else 0.0,
            deliveryRate = if (total > 0) {
                totalDelivered.toDouble() / total
            } else 0.0
        )
    }

    /**
     * Dispose of protocol resources.
     */
    override fun dispose() {
        flowControlJob?.cancel()
        retransmissionManager.dispose()

        scope.launch {
            acknowledgmentManager.clear()
            flowController.clear()
            congestionController.clear()
        }
    }

    override fun setDeliveryCallback(callback: (RspMessage) -> Unit) {
        onDeliver = callback
    }

    override fun setStatusCallback(callback: (messageId: String, status: DeliveryStatus) -> Unit) {
        onStatusChange = callback
    }

    override suspend fun getMetrics(): DeliveryMetrics {
        val rspMetrics = getRspMetrics()
        return DeliveryMetrics(
            totalSent = rspMetrics.totalSent,
            totalAcknowledged = rspMetrics.totalAcknowledged,
            totalFailed = rspMetrics.totalFailed,
            totalExpired = rspMetrics.totalExpired,
            pendingCount = rspMetrics.pendingCount,
            averageLatencyMs = rspMetrics.averageLatencyMs,
            deliveryRate = rspMetrics.deliveryRate
        )
    }

    override suspend fun getPendingCount(): Int {
        return retransmissionManager.getPendingCount()
    }
}
