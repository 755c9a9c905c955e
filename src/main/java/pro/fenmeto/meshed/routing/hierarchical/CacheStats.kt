package pro.fenmeto.meshed.routing.hierarchical

/**
 * Statistics about cache performance.
 *
 * @property size Current cache size
 * @property expiredCount Number of expired entries
 * @property maxSize Maximum allowed cache size
 */
data class CacheStats(
    val size: Int,
    val expiredCount: Int,
    val maxSize: Int
) {
    /**
     * Calculate cache utilization ratio.
     *
     * @return Utilization ratio 0.0-1.0
     */
    val utilization: Double
        get() = if (maxSize > 0) size.toDouble() / maxSize else 0.0
}
