/*
 * Tracks delivery outcomes for each pair of destination and next hop, and reports them as
 * PathStatistics snapshots. recordPath creates a counter record the first time a pair is seen,
 * then updates it while holding that record's own lock. getPath, getTopPaths and getWorstPaths
 * read the records and convert them through toStatistics, which takes the same lock. clear drops
 * every record at once.
 */
package pro.fenmeto.meshed.metrics

import java.util.concurrent.ConcurrentHashMap

/**
 * Paths analytics - track performance of specific paths
 */
class PathAnalytics {

    /**
     * As a data class it compares both fields, and null is a valid value in either of them.
     */
    private data class PathKey(
        val destination: String?,
        val nextHop: String?
    )

    private class PathStats {
        var attempts: Long = 0
        var successes: Long = 0
        var totalLatencyMs: Long = 0
        /**
         * Starts at Long.MAX_VALUE so the first successful latency replaces it; toStatistics
         * reports 0 until a success arrives.
         */
        var minLatencyMs: Long = Long.MAX_VALUE
        var maxLatencyMs: Long = 0

        /**
         * The average divides by successes because only successful latencies are summed; for
         * example, 3 successes totalling 150 ms give 50.0.
         */
        fun toStatistics(destination: String?, nextHop: String?) = synchronized(this) { PathStatistics(
            destination = destination,
            nextHop = nextHop,
            attempts = attempts,
            successes = successes,
            successRate = if (attempts > 0) successes.toDouble() / attempts else 0.0,
            avgLatencyMs = if (successes > 0) totalLatencyMs.toDouble() / successes else 0.0,
            minLatencyMs = if (minLatencyMs == Long.MAX_VALUE) 0 else minLatencyMs,
            maxLatencyMs = maxLatencyMs
        ) }
    }

    private val paths = ConcurrentHashMap<PathKey, PathStats>()

    /**
     * Record message route through specific path
     */
    fun recordPath(
        destination: String?,
        nextHop: String?,
        latencyMs: Long,
        success: Boolean
    ) {
        val key = PathKey(destination, nextHop)
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so callers racing on a new key
        // end up sharing one record.
        val stats = paths.getOrPut(key) { PathStats() }

        // Locking only this record keeps its fields consistent with each other, and writes to
        // different paths don't block one another.
        synchronized(stats) {
            // A failed attempt adds to attempts only, and its latency is ignored.
            stats.attempts++
            if (success) {
                stats.successes++
                stats.totalLatencyMs += latencyMs
                if (latencyMs < stats.minLatencyMs) {
                    stats.minLatencyMs = latencyMs
                }
                if (latencyMs > stats.maxLatencyMs) {
                    stats.maxLatencyMs = latencyMs
                }
            }
        }
    }

    /**
     * Get statistics for specific path
     */
    fun getPath(destination: String?, nextHop: String?): PathStatistics? {
        val key = PathKey(destination, nextHop)
        return paths[key]?.toStatistics(destination, nextHop)
    }

    /**
     * Get top paths by success rate
     */
    fun getTopPaths(limit: Int): List<PathStatistics> {
        // Every path is ranked here, so a path with one successful attempt out of one leads at
        // 1.0.
        return paths.entries
            .map { (key, stats) ->
                stats.toStatistics(key.destination, key.nextHop)
            }
            .sortedByDescending { it.successRate }
            .take(limit)
    }

    /**
     * Get worst performing paths
     */
    fun getWorstPaths(limit: Int): List<PathStatistics> {
        // Paths below MIN_ATTEMPTS_FOR_RANKING are skipped, so a path with 0 successes out of 4
        // never appears; the lowest rates come first.
        return paths.entries
            .filter { it.value.attempts >= MIN_ATTEMPTS_FOR_RANKING }
            .map { (key, stats) ->
                stats.toStatistics(key.destination, key.nextHop)
            }
            .sortedBy { it.successRate }
            .take(limit)
    }

    /**
     * Clear all data
     */
    fun clear() {
        paths.clear()
    }

    companion object {
        private const val MIN_ATTEMPTS_FOR_RANKING = 5
    }
}
