/*
 * Derives per-chunk header overhead, efficiency and a transmit-time estimate from the sizing that
 * ChunkingProtocol.getChunkMetadata fills in.
 */
package pro.fenmeto.meshed.protocol

/**
 * Metadata about chunked data.
 */
data class ChunkMetadata(
    val dataSize: Int,
    val chunkCount: Int,
    val headerSize: Int,
    val maxChunkSize: Int,
    val payloadSize: Int
) {
    /**
     * Total overhead from protocol headers.
     */
    val totalOverhead: Int
        get() = chunkCount * headerSize

    /**
     * Protocol efficiency as a percentage (payload / (payload + overhead) * 100).
     */
    val efficiency: Float
        get() = if (dataSize + totalOverhead > 0) {
            (dataSize.toFloat() / (dataSize + totalOverhead).toFloat()) * 100f
        } else {
            // Only reached when data and overhead are both zero; for example, 100 data bytes in 2
            // chunks with 4-byte headers gives 100/108, about 92.6%.
            0f
        }

    /**
     * Estimated transmission time in milliseconds (assuming 50ms per chunk).
     */
    val estimatedTransmitTime: Long
        get() = chunkCount * 50L
}
