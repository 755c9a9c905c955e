/*
 * Keeps a table of nodes that are currently one hop away, each stamped with the time it was last
 * reported, and answers delivery questions from that table. Every read path first sweeps out
 * entries older than neighborExpiryMs, so callers see only neighbors refreshed within that window,
 * without needing a background timer. Updates overwrite the entry and renew its time, while
 * removals and clear drop entries. The direct-delivery counter is separate from the table: it is
 * changed only by recording and resetting, and clearing neighbors leaves it intact.
 */
package pro.fenmeto.meshed.routing.sprayandwait

import java.util.concurrent.ConcurrentHashMap

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages the wait phase of Spray and Wait protocol.
 *
 * After all message copies have been distributed via spraying,
 * nodes enter the wait phase. In this phase:
 * - Nodes track which neighbors they can directly deliver to
 * - Only deliver when destination is a direct neighbor
 * - Wait for opportunistic encounters
 *
 * @param neighborExpiryMs How long to keep neighbor info before considering it stale
 */
class WaitManager(
    private val neighborExpiryMs: Long = DEFAULT_NEIGHBOR_EXPIRY_MS
) {
    /**
     * The default allows 60_000 ms since the last update: an entry stamped at t=0 still survives a
     * sweep at t=60_000 (age equal, not greater) and is dropped at t=60_001.
     */
    companion object {
        /**
         * Default neighbor expiry time (60 seconds).
         * After this time, a neighbor is considered no longer reachable.
         */
        const val DEFAULT_NEIGHBOR_EXPIRY_MS = 60_000L
    }

    /**
     * Tracked neighbors with their last seen timestamp and metric.
     */
    private val neighbors = ConcurrentHashMap<String, NeighborInfo>()

    /**
     * Statistics tracking.
     */
    private var directDeliveries = 0

    /**
     * Updates neighbor information based on routing updates.
     *
     * @param nodeId The neighbor's node ID
     * @param metric The distance vector metric
     */
    fun updateNeighbor(nodeId: String?, metric: Int) {
        // Null ids are ignored, so the table never holds a null key.
        if (nodeId == null) return

        // Assigning by key replaces any earlier entry for the same node, so a repeated update just
        // renews the timestamp and the metric.
        neighbors[nodeId] = NeighborInfo(
            nodeId = nodeId,
            metric = metric,
            timestamp = System.currentTimeMillis()
        )

        MeshLogger.d("SprayAndWait: Updated neighbor $nodeId (metric=$metric)")
    }

    /**
     * Removes a neighbor.
     *
     * @param nodeId The neighbor's node ID
     */
    fun removeNeighbor(nodeId: String?) {
        // A null or unknown id leaves the table unchanged, but the log line is still written.
        if (nodeId != null) neighbors.remove(nodeId)
        MeshLogger.d("SprayAndWait: Removed neighbor $nodeId")
    }

    /**
     * Checks if a destination is a direct neighbor.
     *
     * A direct neighbor is a node we can communicate with in one hop.
     * We determine this by checking if the destination is among the
     * tracked, non-expired neighbors.
     *
     * @param destination The destination node ID
     * @return true if destination is a direct neighbor
     */
    fun isDirectNeighbor(destination: String?): Boolean {
        // The sweep runs before the lookup, so a node whose last update is older than the expiry
        // reports false even though nothing removed it explicitly.
        cleanupExpiredNeighbors()
        return destination != null && neighbors.containsKey(destination)
    }

    /**
     * Gets a direct neighbor for delivery if available.
     *
     * @param destination The destination node ID
     * @return The destination if it's a direct neighbor, null otherwise
     */
    fun getDirectNeighbor(destination: String?): String? {
        cleanupExpiredNeighbors()

        // This is the same test as isDirectNeighbor, but it returns the id itself, or null when
        // the destination is null or not currently a neighbor.
        return if (destination != null && neighbors.containsKey(destination)) {
            destination
        } else {
            null
        }
    }

    /**
     * Gets all known active neighbors.
     *
     * @return List of neighbor node IDs
     */
    fun getAllNeighbors(): List<String> {
        cleanupExpiredNeighbors()
        // The keys are copied into a new list, so later updates or sweeps do not change a list
        // already returned.
        return neighbors.keys.toList()
    }

    /**
     * Gets count of active neighbors.
     *
     * @return Number of active neighbors
     */
    fun getNeighborCount(): Int {
        cleanupExpiredNeighbors()
        return neighbors.size
    }

    /**
     * Records a successful direct delivery.
     *
     * Called when a packet is successfully delivered to a direct neighbor.
     */
    fun recordDirectDelivery() {
        directDeliveries++
    }

    /**
     * Gets wait phase statistics.
     *
     * @return Current statistics
     */
    fun getStatistics(): WaitStatistics {
        // Sweeping first means activeNeighbors counts only unexpired entries, matching what the
        // lookup methods would report at this moment.
        cleanupExpiredNeighbors()
        return WaitStatistics(
            activeNeighbors = neighbors.size,
            directDeliveries = directDeliveries
        )
    }

    /**
     * Removes expired neighbors from the tracking table.
     *
     * Neighbors that haven't been seen for [neighborExpiryMs] are removed.
     *
     * @return Number of neighbors removed
     */
    fun cleanupExpiredNeighbors(): Int {
        // A single clock reading is taken, so every entry in this sweep is judged against the same
        // instant.
        val now = System.currentTimeMillis()
        var removed = 0

        // removeIf on the entries view deletes from the map directly; the lambda counts and logs
        // each expired entry. Example: with a 60_000 ms expiry at now=100_000, entries stamped
        // 10_000 and 50_000 have ages 90_000 and 50_000, so only the first goes and the method
        // returns 1.
        neighbors.entries.removeIf { (nodeId, info) ->
            val isExpired = (now - info.timestamp) > neighborExpiryMs
            if (isExpired) {
                MeshLogger.d("SprayAndWait: Removed expired neighbor $nodeId")
                removed++
            }
            isExpired
        }

        return removed
    }

    /**
     * Clears all neighbor information.
     */
    fun clear() {
        // Only the neighbor table is emptied; directDeliveries keeps its value.
        neighbors.clear()
    }

    /**
     * Resets statistics without clearing neighbor data.
     */
    fun resetStatistics() {
        // The neighbor table is left as it is.
        directDeliveries = 0
    }
}
