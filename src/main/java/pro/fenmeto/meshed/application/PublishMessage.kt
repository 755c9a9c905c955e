/*
 * Holds a message published to a topic and converts it to and from a compact big-endian byte
 * layout. encode writes each string as a one-byte length followed by its UTF-8 bytes, then the QoS
 * and retain flags, timestamp, TTL and a two-byte payload length before the payload. decode reads
 * the same fields in the same order, so the two methods must always change together. Null strings
 * are written as empty, so they come back as empty strings rather than null. equals and hashCode
 * are overridden so the payload array is compared by content.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Representation of a published message.
 */
data class PublishMessage(
    val id: String?,
    val topic: Topic,
    val data: ByteArray,
    val publisherId: String?,
    val timestamp: Long,
    val qos: SubscriptionQoS = SubscriptionQoS.AT_MOST_ONCE,
    val retain: Boolean = false,
    val ttlMs: Int = 60000
) {
    /**
     * The comparison is strictly greater-than: with timestamp 1000 and ttlMs 60000, the message
     * counts as expired only once the clock passes 61000.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() - timestamp > ttlMs

    fun encode(): ByteArray {
        val topicBytes = (topic.name ?: "").toByteArray(Charsets.UTF_8)
        val idBytes = (id ?: "").toByteArray(Charsets.UTF_8)
        val publisherBytes = (publisherId ?: "").toByteArray(Charsets.UTF_8)

        // The size is each length prefix plus its bytes, then 1 QoS byte, 1 retain byte, 8
        // timestamp bytes, 4 TTL bytes and 2 payload-length bytes. For example, id "m1", topic
        // "t", no publisher and a 3-byte payload give 1+2+1+1+1+0+1+1+8+4+2+3 = 25 bytes.
        val totalSize = 1 + idBytes.size + 1 + topicBytes.size + 1 + publisherBytes.size +
                1 + 1 + 8 + 4 + 2 + data.size

        require(idBytes.size <= 0xFF && topicBytes.size <= 0xFF && publisherBytes.size <= 0xFF) { "String field exceeds 255 bytes" }
        require(data.size <= 0xFFFF) { "Payload exceeds 65535 bytes" }
        val buffer = ByteBuffer.allocate(totalSize)
        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        buffer.put(topicBytes.size.toByte())
        buffer.put(topicBytes)
        buffer.put(publisherBytes.size.toByte())
        buffer.put(publisherBytes)
        buffer.put(qos.value.toByte())
        buffer.put((if (retain) 1 else 0).toByte())
        buffer.putLong(timestamp)
        buffer.putInt(ttlMs)
        buffer.putShort(data.size.toShort())
        buffer.put(data)

        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): PublishMessage? {
            if (data.size < 20) return null

            try {
                val buffer = ByteBuffer.wrap(data)

                // Masking with 0xFF reads the length byte as unsigned, so a prefix written for 200
                // comes back as 200 rather than -56.
                val idLen = buffer.get().toInt() and 0xFF
                if (data.size < 1 + idLen) return null
                val idBytes = ByteArray(idLen)
                buffer.get(idBytes)
                val id = String(idBytes, Charsets.UTF_8)

                val topicLen = buffer.get().toInt() and 0xFF
                if (data.size < 1 + idLen + 1 + topicLen) return null
                val topicBytes = ByteArray(topicLen)
                buffer.get(topicBytes)
                val topicName = String(topicBytes, Charsets.UTF_8)

                val publisherLen = buffer.get().toInt() and 0xFF
                if (data.size < buffer.position() + publisherLen) return null
                val publisherBytes = ByteArray(publisherLen)
                buffer.get(publisherBytes)
                val publisherId = String(publisherBytes, Charsets.UTF_8)

                val qos = SubscriptionQoS.fromValue(buffer.get().toInt() and 0xFF)
                // Only a byte of exactly 1 restores retain as true.
                val retain = buffer.get().toInt() == 1
                val timestamp = buffer.getLong()
                val ttlMs = buffer.getInt()

                val payloadLen = buffer.getShort().toInt() and 0xFFFF
                if (data.size < buffer.position() + payloadLen) return null
                val payloadData = ByteArray(payloadLen)
                buffer.get(payloadData)

                return PublishMessage(
                    id = id,
                    topic = Topic(topicName),
                    data = payloadData,
                    publisherId = publisherId,
                    timestamp = timestamp,
                    qos = qos,
                    retain = retain,
                    ttlMs = ttlMs
                )
            } catch (e: Exception) {
                // A read past the end makes ByteBuffer throw, so truncated or malformed input
                // yields null instead of propagating an exception.
                return null
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublishMessage) return false
        return id == other.id && topic == other.topic && data.contentEquals(other.data) &&
                publisherId == other.publisherId && timestamp == other.timestamp &&
                qos == other.qos && retain == other.retain && ttlMs == other.ttlMs
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + topic.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + (publisherId?.hashCode() ?: 0)
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + qos.hashCode()
        result = 31 * result + retain.hashCode()
        result = 31 * result + ttlMs
        return result
    }
}
