/*
 * Keeps one PathQualityMetrics per destination and next-hop pair in a concurrent map, creating
 * entries lazily when updateQuality reports a send outcome. calculateScore reads those metrics
 * without creating any and blends them with a path's hop count and age into a weighted score.
 * Paths that were never reported get neutral defaults. getAggregation combines the metrics of
 * several paths to one destination. removeMetrics, removeMetricsVia and clear drop entries, so
 * later scores for those paths fall back to the defaults.
 */
package pro.fenmeto.meshed.routing.multipath

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Tracks and evaluates path quality metrics.
 *
 * Maintains PathQualityMetrics for each destination+nextHop combination and
 * calculates composite quality scores for path selection.
 *
 * **Quality Scoring Algorithm:**
 * ```
 * Score = W1*(1/(hops+1)) + W2*(success_rate) + W3*(1/(1+latency/100))
 *       + W4*(1/(1+failures*0.5)) + W5*(1/(1+age/timeout))
 *
 * Weights:
 * - W1 = 0.20 (hop count - shorter paths preferred)
 * - W2 = 0.30 (success rate - most important)
 * - W3 = 0.20 (latency - lower is better)
 * - W4 = 0.20 (consecutive failures penalty)
 * - W5 = 0.10 (freshness - recent paths preferred)
 * ```
 *
 * **Related:**
 * - [PathQualityMetrics] - Individual path metrics
 * - [PathInfo] - Path information
 */
internal class PathQualityTracker(
    private val pathTimeoutMs: Long
) {
    /**
     * Keyed by PathKey, a data class, so keys with equal destination and nextHop, nulls included,
     * reach the same entry.
     */
    private val pathQuality = ConcurrentHashMap<PathKey, PathQualityMetrics>()

    /**
     * Get or create metrics for a destination+nextHop combination.
     */
    fun getOrCreateMetrics(destination: String?, nextHop: String?): PathQualityMetrics {
        return pathQuality.getOrPut(PathKey(destination, nextHop)) { PathQualityMetrics() }
    }

    /**
     * Get metrics for a destination+nextHop combination.
     */
    fun getMetrics(destination: String?, nextHop: String?): PathQualityMetrics? {
        return pathQuality[PathKey(destination, nextHop)]
    }

    /**
     * Update quality metrics after a send attempt.
     *
     * @param destination Target destination node ID
     * @param nextHop Next hop node ID used
     * @param latencyMs Observed latency in milliseconds
     * @param success Whether the attempt succeeded
     * @param bytesSent Bytes sent (for throughput calculation)
     * @param bytesReceived Bytes received (for throughput calculation)
     */
    fun updateQuality(
        destination: String?,
        nextHop: String?,
        latencyMs: Long,
        success: Boolean,
        bytesSent: Long = 0,
        bytesReceived: Long = 0
    ) {
        // Creating the entry here means later scoring of this path uses measured figures instead
        // of the 0.5 defaults.
        val metrics = getOrCreateMetrics(destination, nextHop)
        metrics.update(latencyMs, success, bytesSent, bytesReceived)

        MeshLogger.d("Multipath: Updated quality for $destination via $nextHop " +
                "(success=$success, latency=${latencyMs}ms, success_rate=${metrics.successRate})")
    }

    /**
     * Calculate quality score for a path.
     *
     * Higher scores are better. Considers:
     * - Path length (shorter is better)
     * - Success rate (higher is better)
     * - Latency (lower is better)
     * - Consecutive failures (fewer is better)
     * - Freshness (more recent is better)
     *
     * @param path Path to score
     * @return Quality score (higher is better)
     */
    fun calculateScore(path: PathInfo): Double {
        // Uses getMetrics rather than getOrCreateMetrics, so scoring never adds entries to the
        // map.
        val metrics = getMetrics(path.destination, path.nextHop)

        val w1 = 0.20 // hop count
        val w2 = 0.30 // success rate
        val w3 = 0.20 // latency
        val w4 = 0.20 // consecutive failures
        // The weights sum to 1.0, and each factor lies in 0..1 for non-negative hop counts and
        // ages, so the score stays in 0..1. For example, take hopCount 1, success rate 0.8, 100 ms
        // average latency, one consecutive failure, and age equal to pathTimeoutMs: 0.2*0.5 +
        // 0.3*0.8 + 0.2*0.5 + 0.2*0.667 + 0.1*0.5 ≈ 0.623.
        val w5 = 0.10 // freshness

        // Hop count contribution (shorter is better)
        val hopScore = 1.0 / (path.hopCount + 1)

        // Success rate contribution (higher is better)
        val reliabilityScore = if (metrics != null && metrics.totalAttempts > 0) {
            metrics.successRate
        } else {
            // An unmeasured path gets 0.5 here and for latency, which places it midway rather than
            // at the best or worst end.
            0.5
        }

        // Latency contribution (lower is better)
        val latencyScore = if (metrics != null && metrics.successfulAttempts > 0) {
            // An average of 100 ms maps to 0.5, 300 ms to 0.25, and 0 ms to 1.0.
            1.0 / (1 + metrics.averageLatencyMs / 100) // Normalize to reasonable scale
        } else {
            0.5
        }

        // Consecutive failures contribution (fewer is better)
        val failurePenalty = if (metrics != null) {
            // Two consecutive failures halve this factor to 0.5, and four give 1/3. A success
            // resets the streak in PathQualityMetrics.update, which brings the factor back to 1.0.
            1.0 / (1 + metrics.consecutiveFailures * 0.5)
        } else {
            1.0
        }

        // Freshness contribution (more recent is better)
        val age = System.currentTimeMillis() - path.timestamp
        // An age equal to pathTimeoutMs yields 0.5, while a path stamped just now yields about
        // 1.0.
        val freshnessScore = 1.0 / (1 + age.toDouble() / pathTimeoutMs)

        return w1 * hopScore + w2 * reliabilityScore + w3 * latencyScore +
                w4 * failurePenalty + w5 * freshnessScore
    }

    /**
     * Remove metrics for a specific path.
     */
    fun removeMetrics(destination: String?, nextHop: String?) {
        val key = PathKey(destination, nextHop)
        pathQuality.remove(key)
    }

    /**
     * Remove all metrics for a specific next hop.
     *
     * @param nextHop Next hop node ID
     * @return Number of path metrics removed
     */
    fun removeMetricsVia(nextHop: String?): Int {
        // Matching keys are first copied into a list, so removal does not happen while the key set
        // is being walked; the returned count is the size of that list.
        val removed = pathQuality.keys.filter { it.nextHop == nextHop }
        removed.forEach { pathQuality.remove(it) }

        return removed.size
    }

    /**
     * Clear all quality metrics.
     */
    fun clear() {
        pathQuality.clear()
    }

    /**
     * Get aggregation statistics for a destination with multiple paths.
     *
     * Calculates combined quality metrics for multi-path aggregation.
     *
     * @param destination Target destination node ID
     * @param paths Available paths to destination
     * @return PathAggregation with combined metrics (null if no paths)
     */
    fun getAggregation(destination: String?, paths: List<PathInfo>): PathAggregation? {
        // An empty path list returns null rather than an aggregation full of zeros.
        if (paths.isEmpty()) return null

        var totalBandwidth = 0L
        var minLatency = Long.MAX_VALUE
        var maxReliability = 0.0

        for (path in paths) {
            val metrics = getMetrics(path.destination, path.nextHop)
            if (metrics != null) {
                // Bandwidth is the sum of each measured path's throughput, truncated to a whole
                // number per path; paths without metrics add nothing.
                totalBandwidth += metrics.throughput.toLong()
                // Paths with a zero average latency, which includes those with no successes, are
                // skipped so they cannot pull the minimum down to 0.
                if (metrics.averageLatencyMs > 0 && metrics.averageLatencyMs.toLong() < minLatency) {
                    minLatency = metrics.averageLatencyMs.toLong()
                }
                if (metrics.successRate > maxReliability) {
                    maxReliability = metrics.successRate
                }
            }
        }

        return PathAggregation(
            destination = destination,
            paths = paths,
            aggregatedBandwidth = totalBandwidth,
            minLatency = if (minLatency == Long.MAX_VALUE) 0 else minLatency,
            maxReliability = maxReliability
        )
    }
}
