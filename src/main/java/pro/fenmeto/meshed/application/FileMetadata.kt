/*
 * Describes a file being transferred (name, size, MIME type, chunk layout, checksum, creation
 * time) and converts it to and from a byte layout without a type byte. encode measures every field
 * first, then writes them in a fixed order. decode reads them in that same order and returns null
 * on short or malformed input. Round trips do not preserve every null: fileId and fileName come
 * back as "" when they were null or empty. mimeType and checksum come back as null when they were
 * null or empty. equals and hashCode cover all eight fields.
 */
package pro.fenmeto.meshed.application

import java.nio.ByteBuffer

/**
 * Metadata for a file being transferred.
 *
 * Wire format:
 * ```
 * [fileIdLen: 1] [fileId: n] [fileNameLen: 1] [fileName: n] [fileSize: 8]
 * [mimeTypeLen: 1] [mimeType: n] [chunkSize: 2] [totalChunks: 3] [checksumLen: 1]
 * [checksum: n] [createdAt: 8]
 * ```
 *
 * @property fileId Identifier of the file transfer
 * @property fileName Original filename
 * @property fileSize Total file size in bytes
 * @property mimeType MIME type (e.g., "image/jpeg", "application/pdf")
 * @property chunkSize Size of each chunk in bytes
 * @property totalChunks Total number of chunks
 * @property checksum Checksum of the complete file
 * @property createdAt Creation timestamp
 */
data class FileMetadata(
    val fileId: String?,
    val fileName: String?,
    val fileSize: Int,
    val mimeType: String?,
    val chunkSize: Int,
    val totalChunks: Int,
    val checksum: String?,
    val createdAt: Long
) {
    /**
     * Encode to binary format (without a type byte).
     */
    fun encode(): ByteArray {
        val fileIdBytes = (fileId ?: "").toByteArray(Charsets.UTF_8)
        val fileNameBytes = truncateUtf8((fileName ?: "").toByteArray(Charsets.UTF_8), 255)
        // Null and empty both encode as a zero length, so decode cannot tell them apart and yields
        // null for either.
        val mimeBytes = mimeType?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val checksumBytes = checksum?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)

        // Worked case: fileId "ab", fileName "x.pdf", mime "application/pdf" and no checksum gives
        // 3 + 6 + 8 + 16 + 2 + 3 + 1 + 8 = 47 bytes.
        val totalSize = 1 + fileIdBytes.size +      // fileId (length-prefixed)
                1 + fileNameBytes.size +             // fileName (length-prefixed)
                8 +                                   // fileSize
                1 + mimeBytes.size +                  // mimeType (length-prefixed)
                2 +                                   // chunkSize
                3 +                                   // totalChunks (24-bit)
                1 + checksumBytes.size +              // checksum (length-prefixed)
                8                                     // createdAt

        val buffer = ByteBuffer.allocate(totalSize)

        // fileId
        buffer.put(fileIdBytes.size.toByte())
        buffer.put(fileIdBytes)

        // fileName
        buffer.put(fileNameBytes.size.toByte())
        buffer.put(fileNameBytes)

        // fileSize
        buffer.putLong(fileSize.toLong())

        // mimeType
        buffer.put(mimeBytes.size.toByte())
        // The length byte is always written, even when zero, so the reader's field order stays
        // aligned.
        if (mimeBytes.isNotEmpty()) buffer.put(mimeBytes)

        // chunkSize
        buffer.putShort(chunkSize.toShort())

        // totalChunks (3 bytes for large files)
        buffer.put((totalChunks shr 16).toByte())
        buffer.put((totalChunks shr 8).toByte())
        // Same 24-bit big-endian packing as FileChunk's index; e.g. 300 becomes 0x00, 0x01, 0x2C.
        buffer.put(totalChunks.toByte())

        // checksum
        buffer.put(checksumBytes.size.toByte())
        if (checksumBytes.isNotEmpty()) buffer.put(checksumBytes)

        // createdAt
        buffer.putLong(createdAt)

        // totalSize accounted for every put, so the backing array holds exactly the encoded
        // record.
        return buffer.array()
    }

    private fun truncateUtf8(bytes: ByteArray, max: Int): ByteArray {
        if (bytes.size <= max) return bytes
        var end = max
        while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
        return bytes.copyOf(end)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileMetadata) return false
        // This is a field-by-field comparison, so two metadata records differing only in createdAt
        // are not equal.
        return fileId == other.fileId &&
                fileName == other.fileName &&
                fileSize == other.fileSize &&
                mimeType == other.mimeType &&
                chunkSize == other.chunkSize &&
                totalChunks == other.totalChunks &&
                checksum == other.checksum &&
                createdAt == other.createdAt
    }

    override fun hashCode(): Int {
        // This combines each field with the usual multiply-by-31 scheme, treating nulls as 0, so
        // records that are equal by equals hash the same.
        var result = fileId?.hashCode() ?: 0
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + chunkSize.hashCode()
        result = 31 * result + totalChunks.hashCode()
        result = 31 * result + (checksum?.hashCode() ?: 0)
        result = 31 * result + createdAt.hashCode()
        return result
    }

    companion object {
        /**
         * Decode from binary format (without a type byte).
         * @param data The payload data
         * @return The decoded FileMetadata, or null if decoding fails
         */
        fun decode(data: ByteArray): FileMetadata? {
            // 25 bytes is every fixed-width field plus the four length bytes, with all strings
            // empty: 1 + 1 + 8 + 1 + 2 + 3 + 1 + 8.
            if (data.size < 25) return null  // Minimum size for all required fields

            val buffer = ByteBuffer.wrap(data)

            try {
                // fileId
                val fileIdLen = buffer.get().toInt() and 0xFF
                val fileIdBytes = ByteArray(fileIdLen)
                buffer.get(fileIdBytes)
                // This always produces a String, so a zero length decodes to "" rather than null,
                // unlike mimeType and checksum below.
                val fileId = String(fileIdBytes, Charsets.UTF_8)

                // fileName
                val fileNameLen = buffer.get().toInt() and 0xFF
                val fileNameBytes = ByteArray(fileNameLen)
                buffer.get(fileNameBytes)
                val fileName = String(fileNameBytes, Charsets.UTF_8)

                // fileSize
                val fileSize = buffer.long.toInt()

                // mimeType (absent when length is 0)
                val mimeTypeLen = buffer.get().toInt() and 0xFF
                // A length of 0 means no bytes follow, so nothing is read and the field becomes
                // null.
                val mimeType = if (mimeTypeLen > 0) {
                    val mimeTypeBytes = ByteArray(mimeTypeLen)
                    buffer.get(mimeTypeBytes)
                    String(mimeTypeBytes, Charsets.UTF_8)
                } else {
                    null
                }

                // chunkSize
                val chunkSize = buffer.short.toInt() and 0xFFFF

                // totalChunks (3 bytes)
                val totalChunks = ((buffer.get().toInt() and 0xFF) shl 16) or
                        ((buffer.get().toInt() and 0xFF) shl 8) or
                        (buffer.get().toInt() and 0xFF)

                // checksum (absent when length is 0)
                val checksumLen = buffer.get().toInt() and 0xFF
                val checksum = if (checksumLen > 0) {
                    val checksumBytes = ByteArray(checksumLen)
                    buffer.get(checksumBytes)
                    String(checksumBytes, Charsets.UTF_8)
                } else {
                    // As with mimeType, a zero length consumes no bytes and leaves the reader at
                    // createdAt.
                    null
                }

                // createdAt
                val createdAt = buffer.long

                // Bytes after createdAt are not checked and are ignored.
                return FileMetadata(
                    fileId = fileId,
                    fileName = fileName,
                    fileSize = fileSize,
                    mimeType = mimeType,
                    chunkSize = chunkSize,
                    totalChunks = totalChunks,
                    checksum = checksum,
                    createdAt = createdAt
                )
            } catch (e: Exception) {
                // A length byte pointing past the end, or data too short for the trailing longs,
                // raises BufferUnderflowException and is reported as null.
                return null
            }
        }
    }
}
