/*
 * Encodes a per-chunk acknowledgement as marker 0x03, a length-prefixed UTF-8 file id, a 3-byte
 * chunk index and a success flag, and decodes it back. decode returns null for frames without that
 * marker and on any read failure.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

data class ChunkAck(
    val fileId: String?,
    val chunkIndex: Int,
    val success: Boolean
) {
    fun encode(): ByteArray {
        val fileIdBytes = (fileId ?: "").toByteArray(Charsets.UTF_8)
        val buffer = ByteBuffer.allocate(1 + 1 + fileIdBytes.size + 3 + 1)

        buffer.put(0x03.toByte()) // ACK type marker
        buffer.put(fileIdBytes.size.toByte())
        buffer.put(fileIdBytes)
        // The index is written big-endian in three bytes, so 70000 (0x011170) becomes 0x01, 0x11,
        // 0x70; bits above the lowest 24 are dropped.
        buffer.put(((chunkIndex shr 16) and 0xFF).toByte())
        buffer.put(((chunkIndex shr 8) and 0xFF).toByte())
        buffer.put((chunkIndex and 0xFF).toByte())
        buffer.put(if (success) 1.toByte() else 0.toByte())

        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): ChunkAck? {
            // Six bytes is the shortest frame: the marker, the length byte, three index bytes and
            // the flag, with an empty file id.
            if (data.size < 6 || data[0].toInt() != 0x03) return null

            try {
                val buffer = ByteBuffer.wrap(data)
                buffer.get() // Skip ACK type marker

                val fileIdLen = buffer.get().toInt() and 0xFF
                val fileIdBytes = ByteArray(fileIdLen)
                buffer.get(fileIdBytes)
                val fileId = String(fileIdBytes, Charsets.UTF_8)

                val chunkIndex = ((buffer.get().toInt() and 0xFF) shl 16) or
                                ((buffer.get().toInt() and 0xFF) shl 8) or
                                (buffer.get().toInt() and 0xFF)

                // Any flag byte other than 1 reads as false.
                val success = buffer.get().toInt() == 1

                return ChunkAck(fileId, chunkIndex, success)
            } catch (e: Exception) {
                return null
            }
        }
    }
}
