/*
 * Splits outgoing byte arrays into frames that fit a GATT write and rebuilds incoming multi-frame
 * messages separately for each sender. chunk() puts a 4-byte big-endian index/total header in
 * front of each slice, sized by maxPayloadSize(mtu). processChunk() reads that header back and
 * returns single-frame payloads at once. Other payloads go into a ReassemblyBuffer keyed by
 * source. The ConcurrentHashMap of buffers is the only shared state: an entry lives from the first
 * frame of a multi-frame message until the message completes or clearBuffer/clearAllBuffers drops
 * it, so each source assembles one message at a time.
 */
package pro.fenmeto.meshed.transport.gatt

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.protocol.ChunkBufferStats
import pro.fenmeto.meshed.protocol.ChunkingProtocol
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * GATT-specific chunking protocol implementation.
 *
 * Features:
 * - 4-byte header (2 bytes index, 2 bytes total)
 * - Per-source reassembly buffers
 * - Support for up to 65535 chunks per message
 * - Automatic MTU adaptation
 *
 * Header format:
 * - Bytes 0-1: Chunk index (big-endian, 0-65535)
 * - Bytes 2-3: Total chunks (big-endian, 0-65535)
 */
class GattChunkingProtocol : ChunkingProtocol {

    companion object {
        /**
         * Four header bytes: two for the frame index and two for the frame total, both big-endian.
         */
        const val CHUNK_HEADER_SIZE = 4
    }

    /**
     * Per-source reassembly buffers.
     * Key: Source address
     * Value: Reassembly buffer info
     */
    private val incomingBuffers = ConcurrentHashMap<String, ReassemblyBuffer>()

    /**
     * Data that fits in one frame, including empty input, yields a single frame marked 0 of 1;
     * otherwise the frame count is a ceiling division. Example: mtu 23 gives 16 payload bytes, so
     * 40 bytes become 3 frames carrying 16, 16 and 8 bytes.
     */
    override fun chunk(data: ByteArray, mtu: Int): List<ByteArray> {
        val maxPayloadSize = maxPayloadSize(mtu)

        if (data.size <= maxPayloadSize) {
            // Single chunk
            return listOf(createChunk(data, 0, 1))
        }

        // Multiple chunks needed
        val totalChunks = (data.size + maxPayloadSize - 1) / maxPayloadSize
        MeshLogger.d("GattChunkingProtocol: Splitting ${data.size} bytes into $totalChunks chunks (MTU=$mtu, data=$maxPayloadSize)")

        // Each slice is copied into its own array, and the last slice is shorter when the size is
        // not a multiple of the payload size.
        return (0 until totalChunks).map { index ->
            val start = index * maxPayloadSize
            val end = minOf(start + maxPayloadSize, data.size)
            val chunkData = data.copyOfRange(start, end)
            createChunk(chunkData, index, totalChunks)
        }
    }

    /**
     * Returns the whole payload once a message is complete, and null for a null source, a
     * malformed frame or a message that is still partial.
     */
    override fun processChunk(source: String?, chunk: ByteArray): ByteArray? {
        if (source == null) return null
        if (chunk.size < CHUNK_HEADER_SIZE) {
            MeshLogger.w("GattChunkingProtocol: Chunk too small (${chunk.size} bytes)")
            return null
        }

        // Parse header
        val (index, total) = parseHeader(chunk)
        // Rejecting a zero total and an index at or past the total keeps ReassemblyBuffer from
        // being sized zero or indexed out of range.
        if (index >= total || total <= 0) {
            MeshLogger.w("GattChunkingProtocol: Invalid header - index=$index, total=$total")
            return null
        }

        // Extract data (skip header)
        val data = chunk.copyOfRange(CHUNK_HEADER_SIZE, chunk.size)

        // Single-chunk message
        if (total == 1) {
            // Single-frame messages never touch the buffer map, so any partial buffer for this
            // source stays as it was.
            return data
        }

        // Multi-chunk message - use reassembly buffer
        val buffer = incomingBuffers.getOrPut(source) {
            ReassemblyBuffer(total)
        }

        // A different total or a frame 0 starts a new message, dropping frames left from one that
        // lost a frame; the frames of one message arrive in order, frame 0 first.
        if (buffer.totalChunks != total || index == 0) {
            MeshLogger.d("GattChunkingProtocol: New message started for $source (total=$total)")
            buffer.reset(total)
        }

        // Add chunk
        buffer.addChunk(index, data)

        // Check if message is complete
        return if (buffer.isComplete()) {
            val reassembled = buffer.reassemble()
            MeshLogger.i("GattChunkingProtocol: Reassembled ${reassembled.size} bytes from $total chunks for $source")
            // Dropping the entry after reassembly means the next multi-frame message from this
            // source starts with a fresh buffer.
            incomingBuffers.remove(source)
            reassembled
        } else {
            MeshLogger.d("GattChunkingProtocol: Received chunk $index/$total for $source (${buffer.receivedCount()}/${buffer.totalChunks})")
            null
        }
    }

    override fun clearBuffer(source: String?) {
        if (source == null) return
        incomingBuffers.remove(source)
        MeshLogger.d("GattChunkingProtocol: Cleared buffer for $source")
    }

    override fun clearAllBuffers() {
        incomingBuffers.clear()
        MeshLogger.d("GattChunkingProtocol: Cleared all buffers")
    }

    /**
     * Builds a snapshot for each source of frames received, frames expected and payload bytes held
     * so far.
     */
    override fun getBufferStats(): Map<String, ChunkBufferStats> {
        return incomingBuffers.mapValues { (_, buffer) ->
            val now = System.currentTimeMillis()
            ChunkBufferStats(
                buffer.receivedCount(),
                buffer.totalChunks,
                buffer.getBufferSize(),
                now,  // Chunk arrival times are not tracked; both timestamps use the current time
                now
            )
        }
    }

    override fun getHeaderSize(): Int = CHUNK_HEADER_SIZE

    /**
     * Example: mtu 23 leaves 23 - 3 - 4 = 16 bytes; any mtu of 8 or less is clamped to 1, so
     * chunk() never divides by zero.
     */
    override fun maxPayloadSize(mtu: Int): Int {
        // 3 bytes for GATT ATT header
        return (mtu - 3 - CHUNK_HEADER_SIZE).coerceAtLeast(1)
    }

    /**
     * Create a chunk with header.
     */
    private fun createChunk(data: ByteArray, index: Int, total: Int): ByteArray {
        // The header comes first, then the payload from offset 4; index and total are each written
        // high byte first, then low byte.
        val chunk = ByteArray(CHUNK_HEADER_SIZE + data.size)

        // Write header (big-endian)
        chunk[0] = (index shr 8).toByte()
        chunk[1] = (index and 0xFF).toByte()
        chunk[2] = (total shr 8).toByte()
        chunk[3] = (total and 0xFF).toByte()

        // Write data
        System.arraycopy(data, 0, chunk, CHUNK_HEADER_SIZE, data.size)

        return chunk
    }

    /**
     * Parse chunk header.
     *
     * @return Pair(index, total)
     */
    private fun parseHeader(chunk: ByteArray): Pair<Int, Int> {
        // Masking with 0xFF turns signed Kotlin bytes into 0-255 before combining, so each field
        // decodes to 0-65535. Example: bytes 0x01 0x02 give 258.
        val index = ((chunk[0].toInt() and 0xFF) shl 8) or (chunk[1].toInt() and 0xFF)
        val total = ((chunk[2].toInt() and 0xFF) shl 8) or (chunk[3].toInt() and 0xFF)
        return Pair(index, total)
    }

    /**
     * Reassembly buffer for assembling chunks.
     */
    private class ReassemblyBuffer(var totalChunks: Int) {
        /**
         * One slot per expected frame; a null slot means that index has not arrived yet.
         */
        private var chunks = arrayOfNulls<ByteArray>(totalChunks)

        fun addChunk(index: Int, data: ByteArray) {
            if (index < totalChunks) {
                chunks[index] = data
            }
        }

        /**
         * True only when every slot is filled, whatever order the frames arrived in.
         */
        fun isComplete() = chunks.all { it != null }

        fun receivedCount() = chunks.count { it != null }

        fun getBufferSize(): Int {
            return chunks.filterNotNull().sumOf { it.size }
        }

        /**
         * Joins slots in index order, so frames that arrived out of order still come out in
         * sequence.
         */
        fun reassemble(): ByteArray {
            val totalSize = chunks.sumOf { it?.size ?: 0 }
            val result = ByteArray(totalSize)
            var offset = 0

            for (chunk in chunks) {
                if (chunk != null) {
                    System.arraycopy(chunk, 0, result, offset, chunk.size)
                    offset += chunk.size
                }
            }

            return result
        }

        /**
         * Replaces the slot array, dropping every payload already received.
         */
        fun reset(newTotal: Int) {
            totalChunks = newTotal
            chunks = arrayOfNulls(newTotal)
        }
    }

    /**
     * Get the chunk buffer state for a source.
     *
     * Useful for debugging and monitoring.
     *
     * @param source Source address
     * @return Human-readable state string or null if no buffer exists
     */
    fun getBufferState(source: String?): String? {
        // A null source or a source with no pending buffer yields null.
        if (source == null) return null
        return incomingBuffers[source]?.let { buffer ->
            "Received ${buffer.receivedCount()}/${buffer.totalChunks} chunks"
        }
    }
}
