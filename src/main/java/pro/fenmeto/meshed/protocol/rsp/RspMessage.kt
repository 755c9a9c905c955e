/*
 * Message wrapper that carries routing, priority, TTL and retry metadata. Its identity depends
 * only on id.
 */
package pro.fenmeto.meshed.protocol.rsp

import pro.fenmeto.meshed.protocol.DeliveryPriority

/**
 * Internal message wrapper with metadata
 */
data class RspMessage(
    val id: String?,
    val sequenceNumber: Int,
    val source: String?,
    val destination: String?,
    val data: ByteArray,
    val priority: DeliveryPriority = DeliveryPriority.NORMAL,
    val timestamp: Long,
    val ttlMs: Int = 60000,
    val requiresAck: Boolean = true,
    var retryCount: Int = 0
) {
    /**
     * Expiry begins once age is strictly greater than ttlMs; e.g. timestamp 1000 with ttlMs 60000
     * expires only after time 61000.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() - timestamp > ttlMs

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RspMessage) return false
        // Only ids are compared, so two messages with null ids are equal whatever their payloads.
        return id == other.id
    }

    override fun hashCode(): Int = id?.hashCode() ?: 0
}
