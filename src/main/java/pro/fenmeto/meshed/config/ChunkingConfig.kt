/*
 * Holds limits for splitting payloads into chunks and reassembling them, rejecting non-positive
 * values when it is built.
 */
package pro.fenmeto.meshed.config

data class ChunkingConfig(
    val maxChunkSize: Int = DEFAULT_MAX_CHUNK_SIZE,
    val headerSize: Int = DEFAULT_HEADER_SIZE,
    val reassemblyTimeoutMs: Long = DEFAULT_REASSEMBLY_TIMEOUT_MS,
    val maxBufferedChunks: Int = DEFAULT_MAX_BUFFERED_CHUNKS,
) {
    /**
     * Fields are checked independently, so headerSize may equal or exceed maxChunkSize without
     * error. The defaults sum to 243 + 4 = 247, the same as the BLE default MTU.
     */
    init {
        require(maxChunkSize > 0) { "maxChunkSize must be positive" }
        require(headerSize > 0) { "headerSize must be positive" }
        require(reassemblyTimeoutMs > 0) { "reassemblyTimeoutMs must be positive" }
        require(maxBufferedChunks > 0) { "maxBufferedChunks must be positive" }
    }

    companion object {
        const val DEFAULT_MAX_CHUNK_SIZE = 243
        const val DEFAULT_HEADER_SIZE = 4
        const val DEFAULT_REASSEMBLY_TIMEOUT_MS = 10000L
        const val DEFAULT_MAX_BUFFERED_CHUNKS = 100
    }
}
