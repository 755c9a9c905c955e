/*
 * Keeps a bounded list of routes for each destination, keyed by next hop, with each route stamped
 * with the time it was last added or updated. addPath is the only method that grows a list: it
 * replaces the entry for the same next hop or appends a new one, first evicting the lowest-scored
 * entry when the list is full. Mutations lock the per-destination list itself. getPaths and
 * getAllPaths only hide entries older than pathTimeoutMs, while cleanup removes them and drops
 * destinations left empty.
 */
package pro.fenmeto.meshed.routing.multipath

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Stores and maintains multiple paths to each destination.
 *
 * Features:
 * - Configurable maximum paths per destination
 * - Automatic path eviction when limit is reached
 * - Path timeout and cleanup
 * - Per-destination locking of path lists
 */
class PathStore(
    private val deviceId: String?,
    private val maxPathsPerDestination: Int = DEFAULT_MAX_PATHS_PER_DESTINATION,
    private val pathTimeoutMs: Long = DEFAULT_PATH_TIMEOUT_MS
) {
    /**
     * Each list is also the monitor that addPath, removePath, removePathsVia and cleanup lock
     * before changing it.
     */
    private val paths = ConcurrentHashMap<String?, MutableList<PathInfo>>()
    /**
     * One counter serves every destination, so generated IDs are distinct within this store, for
     * example "<deviceId>-1", then "<deviceId>-2".
     */
    private val sequenceCounter = AtomicLong(0)

    /**
     * Add or update a path to a destination
     *
     * @param destination Destination device ID
     * @param nextHop Next hop device ID
     * @param hopCount Number of hops to destination
     * @param pathId Optional path identifier (generated if not provided)
     * @param pathScorer Function to score existing paths for eviction decisions
     */
    fun addPath(
        destination: String?,
        nextHop: String?,
        hopCount: Int,
        pathId: String? = null,
        pathScorer: (PathInfo) -> Double
    ) {
        // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent callers for one
        // destination end up with the same list instance and the lock below serializes them.
        val destinationPaths = paths.getOrPut(destination) { mutableListOf() }

        val detached = synchronized(destinationPaths) {
            // cleanup may have dropped this list from the map after it was fetched
            if (paths[destination] !== destinationPaths) return@synchronized true

            // Check if we already have this path
            val existingIndex = destinationPaths.indexOfFirst { it.nextHop == nextHop }

            // An update keeps the list size, so it never evicts. It refreshes the timestamp, which
            // restarts expiry, and it assigns a fresh generated ID when none is passed.
            if (existingIndex >= 0) {
                // Update existing path
                destinationPaths[existingIndex] = PathInfo(
                    pathId = pathId ?: generatePathId(),
                    destination = destination,
                    nextHop = nextHop,
                    hopCount = hopCount,
                    timestamp = System.currentTimeMillis()
                )
                MeshLogger.d("Multipath: Updated path to $destination via $nextHop ($hopCount hops)")
            } else {
                // Check if we need to evict worst path
                if (destinationPaths.size >= maxPathsPerDestination) {
                    evictWorstPath(destinationPaths, pathScorer)
                }

                // Add new path
                destinationPaths.add(
                    PathInfo(
                        pathId = pathId ?: generatePathId(),
                        destination = destination,
                        nextHop = nextHop,
                        hopCount = hopCount,
                        timestamp = System.currentTimeMillis()
                    )
                )
                MeshLogger.d("Multipath: Added new path to $destination via $nextHop ($hopCount hops)")
            }
            false
        }
        if (detached) {
            addPath(destination, nextHop, hopCount, pathId, pathScorer)
        }
    }

    /**
     * Remove a specific path
     */
    fun removePath(destination: String?, nextHop: String?) {
        paths[destination]?.let { destinationPaths ->
            synchronized(destinationPaths) {
                val removed = destinationPaths.removeAll { it.nextHop == nextHop }
                if (removed) {
                    MeshLogger.d("Multipath: Removed path to $destination via $nextHop")
                }
            }
        }
    }

    /**
     * Remove all paths via a specific next hop
     */
    fun removePathsVia(nextHop: String?): Int {
        var removed = 0
        paths.values.forEach { destinationPaths ->
            synchronized(destinationPaths) {
                // The count is taken before removal because removeAll reports only whether
                // something was removed. Emptied lists stay in the map until cleanup.
                val toRemove = destinationPaths.count { it.nextHop == nextHop }
                destinationPaths.removeAll { it.nextHop == nextHop }
                removed += toRemove
            }
        }
        if (removed > 0) {
            MeshLogger.d("Multipath: Removed $removed paths via $nextHop")
        }
        return removed
    }

    /**
     * Get all non-expired paths to a destination
     */
    fun getPaths(destination: String?): List<PathInfo> {
        // Expired entries are hidden here but stay stored until cleanup runs.
        return paths[destination]
            ?.let { destinationPaths ->
                synchronized(destinationPaths) { destinationPaths.filter { !it.isExpired(pathTimeoutMs) } }
            }
            ?.toList()
            ?: emptyList()
    }

    /**
     * Get all known destinations
     */
    fun getDestinations(): Set<String?> {
        // This includes destinations whose paths are all expired or removed, because keys are
        // dropped only by cleanup.
        return paths.keys.toSet()
    }

    /**
     * Get all non-expired paths
     */
    fun getAllPaths(): Map<String?, List<PathInfo>> {
        return paths.mapValues { (_, destinationPaths) ->
            synchronized(destinationPaths) { destinationPaths.filter { !it.isExpired(pathTimeoutMs) }.toList() }
        }
    }

    /**
     * Clean up expired paths
     */
    fun cleanup(): Int {
        var removed = 0
        paths.values.forEach { destinationPaths ->
            synchronized(destinationPaths) {
                // The expired set is computed once, so the returned count matches what is removed.
                val expired = destinationPaths.filter { it.isExpired(pathTimeoutMs) }
                removed += expired.size
                destinationPaths.removeAll(expired.toSet())
            }
        }

        // Remove destinations with no paths
        paths.forEach { (key, destinationPaths) ->
            synchronized(destinationPaths) {
                if (destinationPaths.isEmpty()) paths.remove(key, destinationPaths)
            }
        }

        if (removed > 0) {
            MeshLogger.d("Multipath: Cleaned up $removed expired paths")
        }
        return removed
    }

    /**
     * Clear all paths
     */
    fun clear() {
        paths.clear()
    }

    /**
     * Get total number of paths
     */
    fun getPathCount(): Int {
        // This counts expired entries too, unlike getPaths.
        return paths.values.sumOf { it.size }
    }

    /**
     * Get number of destinations
     */
    fun getDestinationCount(): Int {
        return paths.size
    }

    /**
     * Runs only from addPath while the list's lock is held. The lowest score counts as worst, and
     * on ties minByOrNull picks the earliest entry.
     */
    private fun evictWorstPath(
        destinationPaths: MutableList<PathInfo>,
        pathScorer: (PathInfo) -> Double
    ) {
        val worstPath = destinationPaths.minByOrNull { pathScorer(it) }
        if (worstPath != null) {
            destinationPaths.remove(worstPath)
            MeshLogger.d("Multipath: Evicted worst path to ${worstPath.destination} via ${worstPath.nextHop}")
        }
    }

    private fun generatePathId(): String {
        return "$deviceId-${sequenceCounter.incrementAndGet()}"
    }

    companion object {
        const val DEFAULT_MAX_PATHS_PER_DESTINATION = 5
        const val DEFAULT_PATH_TIMEOUT_MS = 60000L  // 1 minute
    }
}
