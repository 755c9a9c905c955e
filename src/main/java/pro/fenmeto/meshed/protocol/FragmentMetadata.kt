package pro.fenmeto.meshed.protocol

/**
 * Fragmentation metadata for tracking
 */
data class FragmentMetadata(
    val totalSize: Int,
    val fragmentCount: Int,
    val maxFragmentSize: Int,
    val headerSize: Int
) {
    /**
     * Get total overhead (header bytes for all fragments)
     */
    val totalOverhead: Int get() = fragmentCount * headerSize

    /**
     * Get efficiency ratio (data / total)
     */
    val efficiency: Float get() {
        if (totalSize + totalOverhead == 0) return 0f
        return totalSize.toFloat() / (totalSize + totalOverhead)
    }
}
