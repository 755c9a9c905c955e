/*
 * Turns an acknowledgment into a compact binary frame and parses it back. The frame is one type
 * byte, a length-prefixed UTF-8 message id, a length-prefixed UTF-8 sender, then an 8-byte
 * timestamp. A null id or sender is written as an empty string, so it decodes as empty text rather
 * than null.
 */
package pro.fenmeto.meshed.protocol.rsp

import java.nio.ByteBuffer

/**
 * Acknowledgment message
 */
data class Acknowledgment(
    val messageId: String?,
    val type: AckType,
    val from: String?,
    val timestamp: Long
) {
    /**
     * Encode ACK to bytes
     */
    fun encode(): ByteArray {
        val idBytes = (messageId ?: "").toByteArray(Charsets.UTF_8)
        val fromBytes = (from ?: "").toByteArray(Charsets.UTF_8)

        // The size is two single bytes (type and id length), the id, the sender length byte, the
        // sender, and the 8-byte Long.
        val buffer = ByteBuffer.allocate(2 + idBytes.size + 1 + fromBytes.size + 8)
        buffer.put(type.value.toByte())
        buffer.put(idBytes.size.toByte())
        buffer.put(idBytes)
        buffer.put(fromBytes.size.toByte())
        buffer.put(fromBytes)
        buffer.putLong(timestamp)

        return buffer.array()
    }

    companion object {
        /**
         * Decode ACK from bytes
         */
        fun decode(data: ByteArray): Acknowledgment? {
            if (data.size < 11) return null

            // If a length byte points past the end of the data, ByteBuffer throws, and the catch
            // turns that into null.
            return try {
                val buffer = ByteBuffer.wrap(data)
                val type = AckType.fromValue(buffer.get().toInt() and 0xFF)

                // Masking with 0xFF reads the byte as unsigned, so a stored 0xC8 gives length 200
                // rather than -56.
                val idLen = buffer.get().toInt() and 0xFF
                val idBytes = ByteArray(idLen)
                buffer.get(idBytes)
                val messageId = String(idBytes, Charsets.UTF_8)

                val fromLen = buffer.get().toInt() and 0xFF
                val fromBytes = ByteArray(fromLen)
                buffer.get(fromBytes)
                val from = String(fromBytes, Charsets.UTF_8)

                // ByteBuffer is big-endian by default on both sides, so this matches the putLong
                // in encode.
                val timestamp = buffer.getLong()

                Acknowledgment(messageId, type, from, timestamp)
            } catch (e: Exception) {
                null
            }
        }
    }
}
