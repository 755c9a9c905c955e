/*
 * Holds a snapshot of chunk reassembly progress and flags a stall when the wall clock is more than
 * 5000 ms past the last chunk time, with times in epoch milliseconds.
 */
package pro.fenmeto.meshed.protocol

/**
 * Statistics about chunk reassembly buffer.
 */
data class ChunkBufferStats(
    val chunksReceived: Int,
    val chunksExpected: Int,
    val bufferSizeBytes: Int,
    val firstChunkTime: Long,
    val lastChunkTime: Long
) {
    /**
     * Completion percentage (0-100).
     */
    fun getCompletionPercentage(): Float =
        if (chunksExpected > 0) {
            (chunksReceived.toFloat() / chunksExpected.toFloat()) * 100f
        } else {
            // With no expected chunks the percentage is 0, yet isComplete still returns true for 0
            // of 0.
            0f
        }

    /**
     * Check if all chunks received.
     */
    fun isComplete(): Boolean = chunksReceived == chunksExpected

    /**
     * Get age of buffer in milliseconds.
     */
    fun getAgeMs(): Long = System.currentTimeMillis() - firstChunkTime

    /**
     * Check if buffer is stalled (no new chunks for > 5 seconds).
     */
    fun isStalled(): Boolean = System.currentTimeMillis() - lastChunkTime > 5000L
}
