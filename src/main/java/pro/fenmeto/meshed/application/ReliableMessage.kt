/*
 * Describes a point-to-point message with a sequence number, source, destination, priority,
 * acknowledgement flag and retry counter, and packs it to bytes. The layout mirrors the
 * published-message format but inserts a four-byte sequence number after the id. It also carries
 * priority and the requiresAck flag in place of QoS and retain. retryCount is mutable and never
 * encoded, so a decoded message always starts at zero retries. Identity is the id alone: equals
 * and hashCode ignore every other field, so copies with different retry counts or payloads compare
 * equal.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Message structure for reliable delivery.
 */
data class ReliableMessage(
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
    fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttlMs

    fun encode(): ByteArray {
        val idBytes = (id ?: "").toByteArray(Charsets.UTF_8)
        val sourceBytes = (source ?: "").toByteArray(Charsets.UTF_8)
        val destBytes = (destination ?: "").toByteArray(Charsets.UTF_8)

        // Beyond the three strings and the payload, the fixed overhead is 23 bytes: three length
        // prefixes, 4 for the sequence number, 1 for priority, 1 for the ack flag, 8 for the
        // timestamp, 4 for the TTL and 2 for the payload length.
        val totalSize = 1 + idBytes.size + 4 + 1 + sourceBytes.size + 1 + destBytes.size +
                1 + 1 + 8 + 4 + 2 + data.size

        require(idBytes.size <= 0xFF && sourceBytes.size <= 0xFF && destBytes.size <= 0xFF) { "String field exceeds 255 bytes" }
        require(data.size <= 0xFFFF) { "Payload exceeds 65535 bytes" }
        val buffer = ByteBuffer.allocate(totalSize)
        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        buffer.putInt(sequenceNumber)
        buffer.put(sourceBytes.size.toByte())
        buffer.put(sourceBytes)
        buffer.put(destBytes.size.toByte())
        buffer.put(destBytes)
        buffer.put(priority.value.toByte())
        buffer.put((if (requiresAck) 1 else 0).toByte())
        buffer.putLong(timestamp)
        buffer.putInt(ttlMs)
        buffer.putShort(data.size.toShort())
        buffer.put(data)

        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): ReliableMessage? {
            if (data.size < 23) return null

            try {
                val buffer = ByteBuffer.wrap(data)

                // The string reads rely on ByteBuffer.get throwing when the buffer is too short,
                // and the catch below turns that into null.
                val idLen = buffer.get().toInt() and 0xFF
                val idBytes = ByteArray(idLen)
                buffer.get(idBytes)
                val id = String(idBytes, Charsets.UTF_8)

                val sequenceNumber = buffer.getInt()

                val sourceLen = buffer.get().toInt() and 0xFF
                val sourceBytes = ByteArray(sourceLen)
                buffer.get(sourceBytes)
                val source = String(sourceBytes, Charsets.UTF_8)

                val destLen = buffer.get().toInt() and 0xFF
                val destBytes = ByteArray(destLen)
                buffer.get(destBytes)
                val destination = String(destBytes, Charsets.UTF_8)

                val priority = DeliveryPriority.fromValue(buffer.get().toInt() and 0xFF)
                // Only a byte of exactly 1 restores requiresAck as true.
                val requiresAck = buffer.get().toInt() == 1
                val timestamp = buffer.getLong()
                val ttlMs = buffer.getInt()

                val payloadLen = buffer.getShort().toInt() and 0xFFFF
                if (data.size < buffer.position() + payloadLen) return null
                val payloadData = ByteArray(payloadLen)
                buffer.get(payloadData)

                return ReliableMessage(
                    id = id,
                    sequenceNumber = sequenceNumber,
                    source = source,
                    destination = destination,
                    data = payloadData,
                    priority = priority,
                    timestamp = timestamp,
                    ttlMs = ttlMs,
                    requiresAck = requiresAck
                )
            } catch (e: Exception) {
                return null
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReliableMessage) return false
        return id == other.id
    }

    override fun hashCode(): Int = id?.hashCode() ?: 0
}
