/*
 * Converts an acknowledgment to and from a compact binary frame with length-prefixed strings.
 * encode writes a null messageId or from as an empty string, so decode returns empty strings
 * rather than nulls. decode returns null instead of throwing when the input is short or truncated.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Acknowledgment structure for application layer
 */
data class Acknowledgment(
    val messageId: String?,
    val type: AckType,
    val from: String?,
    val timestamp: Long
) {

    /**
     * Encode acknowledgment to bytes in binary format:
     * type(1 byte) + messageId_length(1 byte) + messageId + from_length(1 byte) + from + timestamp(8 bytes)
     */
    fun encode(): ByteArray {
        val messageIdBytes = (messageId ?: "").toByteArray(Charsets.UTF_8)
        val fromBytes = (from ?: "").toByteArray(Charsets.UTF_8)

        // Sized exactly to the fields, so array() has no spare bytes. For example, messageId "ab"
        // and from "x" give 1+1+2+1+1+8 = 14 bytes.
        val buffer = ByteBuffer.allocate(
            1 + 1 + messageIdBytes.size + 1 + fromBytes.size + 8
        )

        buffer.put(type.value.toByte())
        buffer.put(messageIdBytes.size.toByte())
        buffer.put(messageIdBytes)
        buffer.put(fromBytes.size.toByte())
        buffer.put(fromBytes)
        buffer.putLong(timestamp)

        return buffer.array()
    }

    companion object {
        /**
         * Decode acknowledgment from bytes, returning null on malformed input
         */
        fun decode(data: ByteArray): Acknowledgment? {
            if (data.size < 11) return null

            return try {
                val buffer = ByteBuffer.wrap(data)
                // Masking with 0xFF reads the byte as unsigned 0–255 before it is matched against
                // AckType codes.
                val type = AckType.fromValue(buffer.get().toInt() and 0xFF)

                val messageIdLen = buffer.get().toInt() and 0xFF
                val messageIdBytes = ByteArray(messageIdLen)
                // If the stored length exceeds the bytes that remain, get throws
                // BufferUnderflowException, which the catch turns into null.
                buffer.get(messageIdBytes)
                val messageId = String(messageIdBytes, Charsets.UTF_8)

                val fromLen = buffer.get().toInt() and 0xFF
                val fromBytes = ByteArray(fromLen)
                buffer.get(fromBytes)
                val from = String(fromBytes, Charsets.UTF_8)

                // Any bytes after the timestamp are ignored.
                val timestamp = buffer.getLong()

                Acknowledgment(messageId, type, from, timestamp)
            } catch (e: Exception) {
                null
            }
        }
    }
}
