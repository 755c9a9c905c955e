/*
 * Holds fixed limits for splitting messages into fragments and reassembling them, with the
 * companion constants as defaults. Construction fails fast, so every instance carries usable
 * limits.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for message fragmentation.
 *
 * @property maxFragmentSize Maximum size per fragment (default: 512 bytes)
 * @property reassemblyTimeoutMs Timeout for incomplete message reassembly
 * @property maxPendingReassemblies Maximum number of messages being reassembled
 */
data class FragmentationConfig(
    val maxFragmentSize: Int = DEFAULT_MAX_FRAGMENT_SIZE,
    val reassemblyTimeoutMs: Long = DEFAULT_REASSEMBLY_TIMEOUT_MS,
    val maxPendingReassemblies: Int = DEFAULT_MAX_PENDING_REASSEMBLIES
) {
    /**
     * Runs on every construction, including copy(). Any zero or negative value throws
     * IllegalArgumentException from require.
     */
    init {
        require(maxFragmentSize > 0) { "maxFragmentSize must be positive" }
        require(reassemblyTimeoutMs > 0) { "reassemblyTimeoutMs must be positive" }
        require(maxPendingReassemblies > 0) { "maxPendingReassemblies must be positive" }
    }

    companion object {
        const val DEFAULT_MAX_FRAGMENT_SIZE = 512
        /**
         * 30_000L ms is 30 seconds.
         */
        const val DEFAULT_REASSEMBLY_TIMEOUT_MS = 30_000L
        const val DEFAULT_MAX_PENDING_REASSEMBLIES = 50
    }
}
