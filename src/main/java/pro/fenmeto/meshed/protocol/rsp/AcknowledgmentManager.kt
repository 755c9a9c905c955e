/*
 * Tracks outgoing messages awaiting acknowledgment in a map keyed by message id, guarded by a
 * coroutine Mutex so suspend callers can register, query and remove entries concurrently. sendAck
 * works without the lock: it builds an acknowledgment and hands the packet to the onSendPacket
 * callback. processAck decodes an incoming acknowledgment, drops the matching pending entry,
 * measures its latency and reports the result through the two callback properties.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.fenmeto.meshed.protocol.DeliveryStatus

/**
 * Manages acknowledgment tracking and processing.
 * Thread-safe implementation using Mutex for concurrent access.
 */
class AcknowledgmentManager(
    private val deviceId: String?,
    private val onSendPacket: (ByteArray, String?) -> Unit
) {

    private val mutex = Mutex()

    /**
     * Holds one entry per message id. Every access goes through the mutex.
     */
    private val pendingAcks = mutableMapOf<String, AckMetadata>()

    var onAckReceived: ((messageId: String, type: AckType, from: String, latencyMs: Long) -> Unit)? = null

    var onStatusChange: ((messageId: String, status: DeliveryStatus) -> Unit)? = null

    /**
     * Create and send acknowledgment for received message.
     */
    fun sendAck(messageId: String?, destination: String?, type: AckType) {
        // A null message id or destination sends nothing and gives no signal to the caller.
        messageId ?: return
        destination ?: return

        val ack = Acknowledgment(
            messageId = messageId,
            type = type,
            from = deviceId,
            timestamp = System.currentTimeMillis()
        )

        // Packet is the single prefix byte 2 followed by the encoded acknowledgment
        val packet = byteArrayOf(2) + ack.encode()
        onSendPacket(packet, destination)
    }

    /**
     * Register pending acknowledgment for outgoing message.
     */
    suspend fun registerPendingAck(messageId: String?, destination: String?): Unit = mutex.withLock {
        messageId ?: return
        // Registering the same id again replaces the entry and restarts its sentAt clock.
        pendingAcks[messageId] = AckMetadata(
            messageId = messageId,
            destination = destination,
            sentAt = System.currentTimeMillis()
        )
    }

    /**
     * Process received acknowledgment packet.
     */
    suspend fun processAck(data: ByteArray): Boolean = mutex.withLock {
        val ack = Acknowledgment.decode(data) ?: return false

        // The entry is removed before the id and sender checks below, so an acknowledgment with no
        // sender still clears it but returns false.
        val metadata = ack.messageId?.let { pendingAcks.remove(it) }
        // Latency is now minus sentAt, e.g. 1250 − 1000 = 250 ms. An unknown or repeated
        // acknowledgment reports 0.
        val latency = metadata?.let {
            System.currentTimeMillis() - it.sentAt
        } ?: 0L

        val messageId = ack.messageId ?: return false
        val from = ack.from ?: return false

        val newStatus = when (ack.type) {
            AckType.RECEIVED -> DeliveryStatus.SENT
            AckType.DELIVERED, AckType.READ -> DeliveryStatus.ACKNOWLEDGED
        }

        // Both callbacks run while the mutex is held. Mutex is not reentrant, so a callback that
        // awaits another method of this manager would never resume.
        onStatusChange?.invoke(messageId, newStatus)
        onAckReceived?.invoke(messageId, ack.type, from, latency)

        true
    }

    /**
     * Remove pending acknowledgment.
     */
    suspend fun removePendingAck(messageId: String?): AckMetadata? = mutex.withLock {
        messageId?.let { pendingAcks.remove(it) }
    }

    /**
     * Get all pending acknowledgments.
     */
    suspend fun getPendingAcks(): Map<String, AckMetadata> = mutex.withLock {
        // Returns a copy, so callers can iterate it while the map changes.
        pendingAcks.toMap()
    }

    /**
     * Check if acknowledgment is pending for message.
     */
    suspend fun isAckPending(messageId: String?): Boolean = mutex.withLock {
        messageId != null && pendingAcks.containsKey(messageId)
    }

    /**
     * Get count of pending acknowledgments.
     */
    suspend fun getPendingCount(): Int = mutex.withLock {
        pendingAcks.size
    }

    /**
     * Clear all pending acknowledgments.
     */
    suspend fun clear() = mutex.withLock {
        pendingAcks.clear()
    }

    /**
     * Metadata for pending acknowledgment.
     */
    data class AckMetadata(
        val messageId: String?,
        val destination: String?,
        val sentAt: Long,
        var type: AckType = AckType.RECEIVED
    )
}
