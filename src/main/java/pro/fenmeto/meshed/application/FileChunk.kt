/*
 * Converts one piece of a file transfer to and from a compact byte layout tagged with type byte 2.
 * encode writes the fields in the header order documented on the class, and decode reads them back
 * in the same order, returning null rather than throwing on bad input. A null fileId is sent as an
 * empty string and comes back as "", not null. Two chunks are equal when they share fileId and
 * chunkIndex.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * A chunk of file data.
 *
 * Wire format:
 * ```
 * [type: 1] [fileIdLen: 1] [fileId: n] [chunkIndex: 3 (big-endian)] [isLast: 1] [dataLen: 2] [data: dataLen]
 * ```
 *
 * @property fileId Identifier of the file
 * @property chunkIndex 0-based chunk sequence number
 * @property data Raw chunk bytes
 * @property isLast True if this is the final chunk
 */
data class FileChunk(
    val fileId: String?,
    val chunkIndex: Int,
    val data: ByteArray,
    val isLast: Boolean = false
) {
    /**
     * Encode to binary format.
     */
    fun encode(): ByteArray {
        val fileIdBytes = (fileId ?: "").toByteArray(Charsets.UTF_8)
        // The fixed part is 8 bytes (type, id length, 3-byte index, flag, 2-byte length); e.g.
        // fileId "f1" with 100 data bytes gives 8 + 2 + 100 = 110.
        val totalSize = 1 + 1 + fileIdBytes.size + 3 + 1 + 2 + data.size

        val buffer = ByteBuffer.allocate(totalSize)

        // Type byte (file chunk)
        buffer.put(2.toByte())

        // fileId (length-prefixed)
        buffer.put(fileIdBytes.size.toByte())
        buffer.put(fileIdBytes)

        // chunkIndex (3 bytes, big-endian) - supports up to 16M chunks
        buffer.put((chunkIndex shr 16).toByte())
        buffer.put((chunkIndex shr 8).toByte())
        // Only the low 24 bits are written, most significant first; e.g. 70000 = 0x011170 becomes
        // 0x01, 0x11, 0x70.
        buffer.put(chunkIndex.toByte())

        // isLast flag
        buffer.put(if (isLast) 1.toByte() else 0.toByte())

        // data length (2 bytes)
        buffer.putShort(data.size.toShort())

        // data
        buffer.put(data)

        // The buffer was sized exactly, so the whole backing array is the encoded chunk with no
        // spare bytes.
        return buffer.array()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileChunk) return false
        // Neither data nor isLast is compared, so chunks with the same fileId and index are equal
        // even if their contents differ; hashCode matches this.
        return fileId == other.fileId && chunkIndex == other.chunkIndex
    }

    override fun hashCode(): Int {
        var result = fileId?.hashCode() ?: 0
        result = 31 * result + chunkIndex
        return result
    }

    companion object {
        /**
         * Decode from binary format.
         */
        fun decode(data: ByteArray): FileChunk? {
            // 8 is the smallest valid message: an empty fileId plus zero data bytes.
            if (data.size < 8) return null

            val buffer = ByteBuffer.wrap(data)

            // Check type
            val type = buffer.get().toInt() and 0xFF
            if (type != 2) return null

            try {
                // fileId
                val fileIdLen = buffer.get().toInt() and 0xFF
                val fileIdBytes = ByteArray(fileIdLen)
                buffer.get(fileIdBytes)
                val fileId = String(fileIdBytes, Charsets.UTF_8)

                // chunkIndex (3 bytes, big-endian)
                val chunkIndex = ((buffer.get().toInt() and 0xFF) shl 16) or
                        ((buffer.get().toInt() and 0xFF) shl 8) or
                        (buffer.get().toInt() and 0xFF)

                // isLast
                val isLast = buffer.get() == 1.toByte()

                // data
                val dataLen = buffer.short.toInt() and 0xFFFF
                // Rejects a length that claims more bytes than remain before any array is
                // allocated for it.
                if (data.size < buffer.position() + dataLen) return null

                val chunkData = ByteArray(dataLen)
                buffer.get(chunkData)

                return FileChunk(fileId, chunkIndex, chunkData, isLast)
            } catch (e: Exception) {
                // A fileId length or field that runs past the end throws BufferUnderflowException
                // from ByteBuffer, which ends up here as null.
                return null
            }
        }
    }
}
