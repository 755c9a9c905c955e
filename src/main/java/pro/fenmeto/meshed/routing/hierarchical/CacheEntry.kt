package pro.fenmeto.meshed.routing.hierarchical

/**
 * Cache entry for cluster resolution.
 *
 * @property clusterId Cached cluster ID
 * @property timestamp When entry was cached
 */
data class CacheEntry(
    val clusterId: String?,
    val timestamp: Long
) {
    /**
     * Check if this entry is expired.
     *
     * @param expiryMs Expiry duration in milliseconds
     * @return true if entry is older than expiry duration
     */
    fun isExpired(expiryMs: Long): Boolean =
        System.currentTimeMillis() - timestamp > expiryMs
}
