/*
 * Defines how data is split to fit an MTU and reassembled per source. Implementations supply the
 * header size, chunking, reassembly and buffer clearing, while the default methods derive
 * per-chunk payload and chunk count from the header size. processChunk returns null until a
 * source's chunks are complete, so buffers keep state between calls until clearBuffer or
 * clearAllBuffers releases it.
 */
package pro.fenmeto.meshed.protocol

/**
 * Generic protocol for splitting large data into chunks for transmission over limited MTU connections.
 *
 * Different protocols can implement different strategies for:
 * - Chunk sizing and headers
 * - Reassembly buffering
 * - Compression
 * - Error handling
 */
interface ChunkingProtocol {
    /**
     * Get the header size added to each chunk.
     */
    fun getHeaderSize(): Int

    /**
     * Calculate the maximum payload size per chunk for given MTU.
     * By default, subtracts header size from MTU (at least 1).
     */
    fun maxPayloadSize(mtu: Int): Int =
        (mtu - getHeaderSize()).coerceAtLeast(1)

    /**
     * Split data into chunks that fit within the given MTU.
     *
     * @param data Data to be chunked
     * @param mtu Maximum transmission unit (bytes)
     * @return List of chunks ready for transmission
     */
    fun chunk(data: ByteArray, mtu: Int): List<ByteArray>

    /**
     * Process an incoming chunk and attempt to reassemble complete data.
     *
     * @param source Source identifier for tracking chunks from same source
     * @param chunk Raw chunk bytes (including headers)
     * @return Complete reassembled data if all chunks received, null otherwise
     */
    fun processChunk(source: String?, chunk: ByteArray): ByteArray?

    /**
     * Clear buffered chunks for a specific source.
     *
     * @param source Source identifier
     */
    fun clearBuffer(source: String?)

    /**
     * Clear all buffered chunks from all sources.
     */
    fun clearAllBuffers()

    /**
     * Get statistics about current buffer state.
     */
    fun getBufferStats(): Map<String, ChunkBufferStats> = emptyMap()

    /**
     * Calculate chunking metadata for given data size.
     *
     * @param dataSize Size of data in bytes
     * @param mtu Maximum transmission unit
     * @return Metadata including the number of chunks required
     */
    fun getChunkMetadata(dataSize: Int, mtu: Int): ChunkMetadata {
        // Payload is the MTU minus the header, floored at 1, so even a tiny MTU still moves one
        // byte per chunk.
        val payloadSize = maxPayloadSize(mtu)
        // Ceiling division: 1000 bytes with payload 236 gives (1000+235)/236 = 5 chunks, and zero
        // bytes gives 0 chunks.
        val chunkCount = if (payloadSize <= 0) 1 else (dataSize + payloadSize - 1) / payloadSize

        // maxChunkSize records the MTU as given, not the payload size.
        return ChunkMetadata(
            dataSize = dataSize,
            chunkCount = chunkCount,
            headerSize = getHeaderSize(),
            maxChunkSize = mtu,
            payloadSize = payloadSize
        )
    }
}
