/*
 * Holds one request-layer message and converts it to and from a compact binary frame. encode
 * writes a type byte, then five strings (id, correlation ID, source, destination, service), each
 * preceded by a one-byte length, then an 8-byte timestamp, a 4-byte TTL, a 2-byte payload length
 * and the payload, all in ByteBuffer's default big-endian order. decode reads the same fields in
 * the same order, so the two methods must change together. isExpired compares the stored creation
 * timestamp and TTL against the current clock.
 */
package pro.fenmeto.meshed.application

/**
 * Internal request message format for wire transmission.
 */
data class RequestMessage(
    // Unique message ID
    val id: String?,
    // Type of message
    val type: RequestType,
    // Correlation ID for matching request-response pairs
    val correlationId: String?,
    // Source node
    val source: String?,
    // Destination node
    val destination: String?,
    // Service name
    val service: String?,
    // Message payload
    val data: ByteArray,
    // Timestamp when created
    val timestamp: Long,
    // Time-to-live in milliseconds
    val ttlMs: Int = 30_000
) {
    /**
     * Expiry is strict: with timestamp 1000 and ttlMs 30000, the message is still live at 31000
     * and expired from 31001 on.
     */
    fun isExpired(): Boolean {
        return System.currentTimeMillis() - timestamp > ttlMs
    }

    // Encodes the message into a ByteArray for wire transmission.
    fun encode(): ByteArray {
        // A null id, source, destination or service is written as an empty field, which decode
        // turns back into an empty string, not null.
        val idBytes = (id ?: "").toByteArray(Charsets.UTF_8)
        val correlationIdBytes = correlationId?.toByteArray(Charsets.UTF_8) ?: byteArrayOf()
        val sourceBytes = (source ?: "").toByteArray(Charsets.UTF_8)
        val destinationBytes = (destination ?: "").toByteArray(Charsets.UTF_8)
        val serviceBytes = (service ?: "").toByteArray(Charsets.UTF_8)
        require(idBytes.size <= 0xFF && sourceBytes.size <= 0xFF &&
                destinationBytes.size <= 0xFF && serviceBytes.size <= 0xFF) {
            "Field longer than 255 bytes cannot be encoded"
        }
        require(data.size <= 0xFFFF) { "Payload longer than 65535 bytes cannot be encoded" }

        // Byte calculation for header size:
        // type (1) + idLen (1) + id.size + correlationIdLen (1) + correlationId.size +
        // sourceLen (1) + source.size + destLen (1) + dest.size + svcLen (1) + svc.size +
        // timestamp (8) + ttlMs (4) + dataLen (2) + data.size
        val totalBufferSize = 1 + 1 + idBytes.size + 1 + correlationIdBytes.size +
                1 + sourceBytes.size + 1 + destinationBytes.size +
                1 + serviceBytes.size + 8 + 4 + 2 + data.size

        // The buffer is sized exactly, so array() returns the whole frame with no slack; for id
        // "a1", no correlation ID, source "n1", destination "n2", service "echo" and a 3-byte
        // payload, the size is 33.
        val buffer = java.nio.ByteBuffer.allocate(totalBufferSize)
        buffer.put(type.value.toByte())
        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        buffer.put(correlationIdBytes.size.toByte())
        // An absent correlation ID is just a zero length byte with no bytes after it, and decode
        // reads that zero back as null.
        if (correlationIdBytes.isNotEmpty()) buffer.put(correlationIdBytes)
        buffer.put(sourceBytes.size.toByte())
        buffer.put(sourceBytes)
        buffer.put(destinationBytes.size.toByte())
        buffer.put(destinationBytes)
        buffer.put(serviceBytes.size.toByte())
        buffer.put(serviceBytes)
        buffer.putLong(timestamp)
        buffer.putInt(ttlMs)
        buffer.putShort(data.size.toShort())
        buffer.put(data)
        return buffer.array()
    }

    // Decodes a RequestMessage from the given byte array.
    companion object {
        fun decode(data: ByteArray): RequestMessage? {
            // Minimum header: type(1) + idLen(1) + idData(0) + corrIdLen(1) + corrIdData(0) +
            // srcLen(1) + srcData(0) + destLen(1) + destData(0) + svcLen(1) + svcData(0) +
            // ts(8) + ttl(4) + dataLen(2) = 20 bytes
            if (data.size < 20) return null
            return try {
                val buffer = java.nio.ByteBuffer.wrap(data)
                // Masking with 0xFF reads the signed byte as 0..255, and fromValue turns an
                // unknown type code into REQUEST.
                val type = RequestType.fromValue(buffer.get().toInt() and 0xFF)
                val idLen = buffer.get().toInt() and 0xFF
                val idBytes = ByteArray(idLen)
                buffer.get(idBytes)
                val id = String(idBytes)
                val correlationIdLen = buffer.get().toInt() and 0xFF
                val correlationId: String? = if (correlationIdLen > 0) {
                    val correlationIdBytes = ByteArray(correlationIdLen)
                    buffer.get(correlationIdBytes)
                    String(correlationIdBytes)
                } else {
                    null
                }
                val sourceLen = buffer.get().toInt() and 0xFF
                val sourceBytes = ByteArray(sourceLen)
                buffer.get(sourceBytes)
                val source = String(sourceBytes)
                val destLen = buffer.get().toInt() and 0xFF
                val destBytes = ByteArray(destLen)
                buffer.get(destBytes)
                val destination = String(destBytes)
                val svcLen = buffer.get().toInt() and 0xFF
                val svcBytes = ByteArray(svcLen)
                buffer.get(svcBytes)
                val service = String(svcBytes)
                val timestamp = buffer.getLong()
                val ttlMs = buffer.getInt()
                val dataLen = buffer.getShort().toInt() and 0xFFFF
                // Checks that the declared payload length (read unsigned, 0..65535) fits in the
                // remaining bytes; any bytes after the payload are ignored.
                if (data.size < buffer.position() + dataLen) return null
                val payloadData = ByteArray(dataLen)
                buffer.get(payloadData)
                RequestMessage(
                    id = id,
                    type = type,
                    correlationId = correlationId,
                    source = source,
                    destination = destination,
                    service = service,
                    data = payloadData,
                    timestamp = timestamp,
                    ttlMs = ttlMs
                )
            } catch (e: Exception) {
                // Any failure, such as a length byte pointing past the end of the array, yields
                // null instead of an exception.
                null
            }
        }
    }
}
