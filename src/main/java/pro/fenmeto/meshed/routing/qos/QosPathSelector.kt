/*
 * Keeps a bounded list of candidate next-hop paths for each destination, with link metrics, and
 * picks one path per traffic class by a weighted score. addPath and updateMetrics write entries,
 * and getPaths hides expired ones. selectBestPath filters by meetsRequirements and then scores
 * what remains, while cleanupExpiredPaths deletes stale entries for good. Each destination list is
 * guarded by synchronizing on the list itself, and both maps are concurrent maps. A pathMetrics
 * entry keyed by pathId is created on add and removed whenever its path leaves a list by removal,
 * eviction or expiry.
 */
package pro.fenmeto.meshed.routing.qos

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Selects the best path based on QoS requirements.
 *
 * Manages multiple routes to the same destination and selects
 * based on traffic class and path metrics.
 */
class QosPathSelector(
    private val deviceId: String?,
    private val maxPathsPerDestination: Int = DEFAULT_MAX_PATHS,
    private val pathTimeoutMs: Long = DEFAULT_PATH_TIMEOUT_MS,
) {
    /**
     * Each weight array is read in the order hop count, bandwidth, latency, jitter, loss, and
     * every array sums to 1.0, so a score stays on the same scale as the five normalized
     * sub-scores.
     */
    companion object {
        const val DEFAULT_MAX_PATHS = 5
        const val DEFAULT_PATH_TIMEOUT_MS = 60_000L

        // Scoring weights for different traffic classes
        private val REALTIME_WEIGHTS = doubleArrayOf(0.10, 0.20, 0.35, 0.20, 0.15) // hop, bw, lat, jit, loss
        private val INTERACTIVE_WEIGHTS = doubleArrayOf(0.15, 0.20, 0.30, 0.15, 0.20)
        private val BULK_WEIGHTS = doubleArrayOf(0.10, 0.40, 0.15, 0.10, 0.25)
        private val BACKGROUND_WEIGHTS = doubleArrayOf(0.15, 0.35, 0.15, 0.10, 0.25)
        private val DEFAULT_WEIGHTS = doubleArrayOf(0.20, 0.20, 0.20, 0.20, 0.20)
    }

    /**
     * QoS-aware paths: destination -> list of available paths with metrics.
     */
    private val paths = ConcurrentHashMap<String?, MutableList<QosPathInfo>>()

    /**
     * Path metrics: pathId -> QoS metrics.
     */
    private val pathMetrics = ConcurrentHashMap<String, PathQosMetrics>()

    /**
     * Sequence counter for path IDs.
     */
    private val sequenceCounter = AtomicLong(0)

    /**
     * Add or update a path to a destination.
     */
    fun addPath(
        destination: String?,
        nextHop: String?,
        hopCount: Int,
        bandwidth: Int = 1000,
        latencyMs: Long = 100,
        jitterMs: Long = 10,
        packetLossRate: Double = 0.01,
        pathId: String? = null,
    ) {
        // The list returned here is the one stored in the map, so every caller for this
        // destination locks the same object.
        val destinationPaths = paths.getOrPut(destination) { mutableListOf() }
        // A caller-supplied pathId is used as is; otherwise a fresh one is generated, even when
        // this call ends up replacing an existing entry.
        val actualPathId = pathId ?: generatePathId()

        // Holding the list's monitor keeps the lookup, capacity check and insert from interleaving
        // with other writers to the same destination.
        synchronized(destinationPaths) {
            if (paths[destination] !== destinationPaths) {
                addPath(destination, nextHop, hopCount, bandwidth, latencyMs, jitterMs, packetLossRate, actualPathId)
                return
            }
            // Check if path via this next hop already exists
            val existingIndex = destinationPaths.indexOfFirst { it.nextHop == nextHop }

            val newPath = QosPathInfo(
                pathId = actualPathId,
                destination = destination,
                nextHop = nextHop,
                hopCount = hopCount,
                bandwidth = bandwidth,
                latencyMs = latencyMs,
                jitterMs = jitterMs,
                packetLossRate = packetLossRate,
            )

            // A path is identified by its next hop, so there is one entry per next hop; a match is
            // replaced wholesale and keeps no fields of the old entry.
            if (existingIndex >= 0) {
                // Update existing path
                val oldPathId = destinationPaths[existingIndex].pathId
                if (oldPathId != actualPathId) pathMetrics.remove(oldPathId)
                destinationPaths[existingIndex] = newPath
                MeshLogger.d("QoS: Updated path to $destination via $nextHop")
            } else {
                // Add new path (evict worst if at capacity)
                if (destinationPaths.size >= maxPathsPerDestination) {
                    // Eviction only happens for a new next hop, so with the default limit of 5, a
                    // sixth hop drops the lowest scorer before the new one goes in.
                    evictWorstPath(destinationPaths)
                }
                destinationPaths.add(newPath)
                MeshLogger.d("QoS: Added path to $destination via $nextHop (${destinationPaths.size} paths)")
            }
        }

        // Init metrics if needed
        pathMetrics.putIfAbsent(actualPathId, PathQosMetrics())
    }

    /**
     * Remove a path.
     */
    fun removePath(destination: String?, nextHop: String?) {
        // An unknown destination makes this a no-op; a list emptied here stays in the map until
        // cleanupExpiredPaths drops it.
        paths[destination]?.let { destinationPaths ->
            synchronized(destinationPaths) {
                // The matching entry is captured before removal so its pathId can still be used to
                // drop its metrics.
                val removed = destinationPaths.firstOrNull { it.nextHop == nextHop }
                destinationPaths.removeAll { it.nextHop == nextHop }
                removed?.let {
                    pathMetrics.remove(it.pathId)
                    MeshLogger.d("QoS: Removed path to $destination via $nextHop")
                }
            }
        }
    }

    /**
     * Remove all paths via a specific next hop.
     */
    fun removePathsByNextHop(nextHop: String?) {
        // Each destination list is locked in turn, so the removal happens one destination at a
        // time rather than all at once.
        paths.forEach { (_, destinationPaths) ->
            synchronized(destinationPaths) {
                val removed = destinationPaths.count { it.nextHop == nextHop }
                // Metrics are dropped before the entries go, while their pathIds are still
                // reachable.
                destinationPaths.filter { it.nextHop == nextHop }
                    .forEach { pathMetrics.remove(it.pathId) }
                destinationPaths.removeAll { it.nextHop == nextHop }
                if (removed > 0) {
                    MeshLogger.d("QoS: Removed $removed paths via $nextHop")
                }
            }
        }
    }

    /**
     * Get all paths for a destination.
     */
    fun getPaths(destination: String?): List<QosPathInfo> {
        // Expired entries are filtered out but not deleted, and the caller gets a new list rather
        // than the stored one.
        return paths[destination]?.let { synchronized(it) { it.filter { p -> !isPathExpired(p) } } }?.toList() ?: emptyList()
    }

    /**
     * Select the best path for a given traffic class.
     * Returns null if no suitable path is available.
     */
    fun selectBestPath(destination: String?, trafficClass: TrafficClass): QosPathInfo? {
        val availablePaths = getPaths(destination)
        if (availablePaths.isEmpty()) {
            MeshLogger.d("QoS: No paths to $destination")
            return null
        }

        // First, try to find paths that meet all requirements
        val qualifiedPaths = availablePaths.filter { it.meetsRequirements(trafficClass) }

        // Qualified paths win even when an unqualified one would score higher; scoring only ranks
        // within the chosen set.
        return if (qualifiedPaths.isNotEmpty()) {
            val best = qualifiedPaths.maxByOrNull { calculateScore(it, trafficClass) }
            MeshLogger.d(
                "QoS: Selected qualified path to $destination " +
                    "via ${best?.nextHop} for ${trafficClass.name}",
            )
            best
        } else if (trafficClass.priority >= TrafficClass.INTERACTIVE.priority) {
            // For critical traffic (interactive or higher), use best available even if not ideal
            val best = availablePaths.maxByOrNull { calculateScore(it, trafficClass) }
            // This fallback applies when the class priority is at least INTERACTIVE's, and it
            // returns non-null because availablePaths is non-empty here.
            MeshLogger.w(
                "QoS: No qualified path for ${trafficClass.name}, " +
                    "using best available via ${best?.nextHop}",
            )
            best
        } else {
            // Lower-priority classes get no path rather than a degraded one.
            MeshLogger.d("QoS: No qualified path for ${trafficClass.name} to $destination")
            null
        }
    }

    /**
     * Update path metrics based on measurements.
     */
    fun updateMetrics(
        destination: String?,
        nextHop: String?,
        latencyMs: Long? = null,
        bandwidth: Int? = null,
        jitterMs: Long? = null,
        packetLossRate: Double? = null,
    ) {
        paths[destination]?.let { destinationPaths ->
            synchronized(destinationPaths) {
                val index = destinationPaths.indexOfFirst { it.nextHop == nextHop }
                // An unknown next hop is ignored, so measurements never create a path.
                if (index >= 0) {
                    val current = destinationPaths[index]
                    // Only arguments passed as non-null change a field. The refreshed timestamp is
                    // what isPathExpired measures age from, so regular updates keep a path alive.
                    destinationPaths[index] = current.copy(
                        latencyMs = latencyMs ?: current.latencyMs,
                        bandwidth = bandwidth ?: current.bandwidth,
                        jitterMs = jitterMs ?: current.jitterMs,
                        packetLossRate = packetLossRate ?: current.packetLossRate,
                        timestamp = System.currentTimeMillis(),
                    )

                    MeshLogger.d("QoS: Updated metrics for path to $destination via $nextHop")
                }
            }
        }
    }

    /**
     * Clean up expired paths.
     */
    fun cleanupExpiredPaths(): Int {
        var removedCount = 0

        paths.forEach { (_, destinationPaths) ->
            synchronized(destinationPaths) {
                // Expired pathIds are collected first so their metrics entries can be removed as
                // well.
                val expired = destinationPaths.filter { isPathExpired(it) }
                expired.forEach { pathMetrics.remove(it.pathId) }
                removedCount += expired.size
                destinationPaths.removeAll { isPathExpired(it) }
            }
        }

        // Remove empty destination entries
        paths.forEach { (destination, destinationPaths) ->
            synchronized(destinationPaths) {
                if (destinationPaths.isEmpty()) paths.remove(destination, destinationPaths)
            }
        }

        if (removedCount > 0) {
            MeshLogger.d("QoS: Cleaned up $removedCount expired paths")
        }

        // The count covers only expired paths; empty destination lists dropped just before are not
        // counted.
        return removedCount
    }

    /**
     * Clear all paths.
     */
    fun clear() {
        // sequenceCounter is not reset, so generated ids keep increasing after a clear.
        paths.clear()
        pathMetrics.clear()
    }

    /**
     * Get a routing table built from all known paths.
     */
    fun getRoutingTable(): RoutingTable {
        // Every stored path becomes one RouteEntry, including expired ones, so a destination with
        // three next hops yields three entries.
        val entries = paths.entries.flatMap { (_, destinationPaths) ->
            synchronized(destinationPaths) { destinationPaths.map { path ->
                RouteEntry(
                    destination = path.destination,
                    nextHop = path.nextHop,
                    metric = path.hopCount,
                    timestamp = path.timestamp,
                )
            } }
        }
        return RoutingTable(entries)
    }

    /**
     * Get total path count.
     */
    fun getPathCount(): Int = paths.values.sumOf { it.size }

    /**
     * Get destination count.
     */
    fun getDestinationCount(): Int = paths.size

    // ============================================================
    // Private Methods
    // ============================================================

    /**
     * Calculate a score for a path for a given traffic class.
     * Higher is better.
     */
    private fun calculateScore(path: QosPathInfo, trafficClass: TrafficClass?): Double {
        // Normalize metrics (higher is better)
        val hopScore = 1.0 / (path.hopCount + 1)
        // Bandwidth is divided by 10,000 with no cap, so 1,000 gives 0.1 and 20,000 gives 2.0.
        val bandwidthScore = path.bandwidth / 10_000.0
        // A latency of 0 ms gives 1.0 and 100 ms gives 0.5, falling toward zero as latency grows.
        val latencyScore = 1.0 / (1 + path.latencyMs / 100.0)
        // A jitter of 50 ms halves the score, and 10 ms gives about 0.833.
        val jitterScore = 1.0 / (1 + path.jitterMs / 50.0)
        // A loss rate of 0.01 gives 0.99.
        val lossScore = 1.0 - path.packetLossRate

        // A null class, as passed by evictWorstPath, falls to the equal default weights.
        val weights = when (trafficClass) {
            TrafficClass.REALTIME -> REALTIME_WEIGHTS
            TrafficClass.INTERACTIVE -> INTERACTIVE_WEIGHTS
            TrafficClass.BULK -> BULK_WEIGHTS
            TrafficClass.BACKGROUND -> BACKGROUND_WEIGHTS
            else -> DEFAULT_WEIGHTS
        }

        // Example with hop count 2 and the addPath defaults: the sub-scores are 0.333, 0.1, 0.5,
        // 0.833 and 0.99. The default weights give about 0.551, and the realtime weights give
        // about 0.5435.
        return hopScore * weights[0] +
            bandwidthScore * weights[1] +
            latencyScore * weights[2] +
            jitterScore * weights[3] +
            lossScore * weights[4]
    }

    /**
     * Check if a path has expired.
     */
    private fun isPathExpired(path: QosPathInfo): Boolean {
        // A path expires only once its age is strictly greater than pathTimeoutMs, so at exactly
        // the limit it is still live.
        return System.currentTimeMillis() - path.timestamp > pathTimeoutMs
    }

    /**
     * Evict the worst path from a list.
     */
    private fun evictWorstPath(paths: MutableList<QosPathInfo>) {
        // Ranks with default weights, whatever class the traffic has; on a tie, minByOrNull keeps
        // the first lowest index.
        val worstIndex = paths.indices.minByOrNull { index ->
            calculateScore(paths[index], null)
        }

        worstIndex?.let {
            val evicted = paths[it]
            // Runs while addPath holds the lock on this same list.
            pathMetrics.remove(evicted.pathId)
            paths.removeAt(it)
            MeshLogger.d("QoS: Evicted worst path to ${evicted.destination} via ${evicted.nextHop}")
        }
    }

    /**
     * Generate a unique path ID.
     */
    private fun generatePathId(): String {
        // Ids are deviceId, a dash and a per-instance counter starting at 1; a null deviceId
        // appears as the text null.
        return "$deviceId-${sequenceCounter.incrementAndGet()}"
    }
}
