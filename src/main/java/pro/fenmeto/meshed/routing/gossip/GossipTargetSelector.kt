/*
 * Keeps a thread-safe map of mesh neighbors and picks which of them a gossip message goes to. Each
 * neighbor carries a link metric, a last-touched time and a smoothed delivery success rate.
 * updateNeighbor and the two delivery recorders all refresh that timestamp. Selection reads the
 * map either uniformly at random or with probability in proportion to success rate. Entries past
 * the expiry window are dropped only when cleanupExpiredNeighbors runs, which getNeighbors and
 * getStatistics call first, so selection can still return them between cleanups.
 */
package pro.fenmeto.meshed.routing.gossip

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Selects gossip targets using various strategies.
 *
 * Provides:
 * - Random selection of k neighbors (fanout)
 * - Weighted selection based on neighbor quality
 * - Success rate tracking and neighbor quality metrics
 */
class GossipTargetSelector(
    private val fanout: Int = DEFAULT_FANOUT,
    private val neighborExpiryMs: Long = DEFAULT_NEIGHBOR_EXPIRY_MS
) {

    companion object {
        const val DEFAULT_FANOUT = 3 // k neighbors to gossip to
        const val DEFAULT_NEIGHBOR_EXPIRY_MS = 120_000L // 2 minutes
        /**
         * Weight the old rate keeps on each delivery record: one failure from 1.0 gives 0.9 and a
         * second gives 0.81, while one success from 0.5 gives 0.55.
         */
        const val SUCCESS_RATE_ALPHA = 0.9 // Neighbor quality EWMA smoothing
    }

    // Track neighbors that can be used for gossip
    private val neighborMap = ConcurrentHashMap<String, GossipNeighborInfo>()

    /**
     * Update or add a neighbor to the gossip graph
     */
    fun updateNeighbor(nodeId: String?, metric: Int) {
        if (nodeId == null) return

        val now = System.currentTimeMillis()
        // An existing success rate carries over, so refreshing a neighbor's metric never resets
        // its learned quality.
        val existing = neighborMap[nodeId]
        neighborMap[nodeId] = GossipNeighborInfo(
            nodeId = nodeId,
            metric = metric,
            timestamp = now,
            successRate = existing?.successRate ?: 1.0 // Start with perfect success rate
        )
    }

    /**
     * Remove a neighbor from the gossip graph
     */
    fun removeNeighbor(nodeId: String?) {
        if (nodeId == null) return
        neighborMap.remove(nodeId)
    }

    /**
     * Select random neighbors for gossip propagation
     */
    fun selectRandomTargets(excluding: String? = null, count: Int = fanout): List<String> {
        val available = neighborMap.keys.filter { it != excluding }

        // When there are no more candidates than requested, all are returned in map order. With a
        // count of 0 and any candidates, take yields an empty list.
        return if (available.size <= count) {
            available
        } else {
            available.shuffled().take(count)
        }
    }

    /**
     * Select neighbors based on quality (success rate) for gossip
     */
    fun selectWeightedTargets(excluding: String? = null, count: Int = fanout): List<String> {
        val available = neighborMap.values
            .filter { it.nodeId != excluding }
            .sortedByDescending { it.successRate }

        // The descending sort puts high-rate neighbors first in the walk below, and when all of
        // them fit they come back in that order.
        if (available.size <= count) {
            return available.mapNotNull { it.nodeId }
        }

        // Weighted random selection based on success rates
        val selected = mutableListOf<String>()
        val totalWeight = available.sumOf { it.successRate }

        repeat(count) {
            var random = Random.nextDouble() * (totalWeight - available.filter { it.nodeId in selected }.sumOf { it.successRate })
            // Roulette walk: with rates 1.0, 0.5 and 0.5 (total 2.0) and a draw of 1.2,
            // subtracting 1.0 leaves 0.2 and subtracting 0.5 reaches -0.3, so the second neighbor
            // is picked. Already selected nodes are skipped, and their weight is left out of the
            // draw, so every round picks one new node.
            for (neighbor in available) {
                val nodeId = neighbor.nodeId ?: continue
                if (nodeId in selected) continue

                random -= neighbor.successRate
                if (random <= 0) {
                    selected.add(nodeId)
                    break
                }
            }
        }

        return selected.distinct().take(count)
    }

    /**
     * Record successful gossip delivery to a neighbor
     */
    fun recordDeliverySuccess(neighborId: String?) {
        if (neighborId == null) return

        neighborMap[neighborId]?.let { info ->
            val newSuccessRate = SUCCESS_RATE_ALPHA * info.successRate +
                    (1 - SUCCESS_RATE_ALPHA) * 1.0
            // minOf caps the rate at 1.0, and the timestamp refresh treats a delivery as proof the
            // neighbor is alive, which delays its expiry.
            neighborMap[neighborId] = info.copy(
                successRate = minOf(1.0, newSuccessRate),
                timestamp = System.currentTimeMillis()
            )
        }
    }

    /**
     * Record failed gossip delivery to a neighbor
     */
    fun recordDeliveryFailure(neighborId: String?) {
        if (neighborId == null) return

        neighborMap[neighborId]?.let { info ->
            val newSuccessRate = SUCCESS_RATE_ALPHA * info.successRate +
                    (1 - SUCCESS_RATE_ALPHA) * 0.0
            // The floor keeps every neighbor at a nonzero weight in selectWeightedTargets. The
            // timestamp is refreshed here as well, so failures alone do not make a neighbor
            // expire.
            neighborMap[neighborId] = info.copy(
                successRate = maxOf(0.1, newSuccessRate), // Don't go below 0.1
                timestamp = System.currentTimeMillis()
            )
        }
    }

    /**
     * Get current neighbors with quality information
     */
    fun getNeighbors(): List<GossipNeighborInfo> {
        cleanupExpiredNeighbors()
        return neighborMap.values.toList()
    }

    /**
     * Get neighbor count
     */
    fun getNeighborCount(): Int = neighborMap.size

    /**
     * Clean up expired neighbors
     */
    fun cleanupExpiredNeighbors(): Int {
        val now = System.currentTimeMillis()
        var removedCount = 0

        // Expiry is strict, so an entry exactly neighborExpiryMs old survives. The counter is
        // raised inside the predicate, which removeIf evaluates once per entry.
        neighborMap.entries.removeIf { entry ->
            val expired = now - entry.value.timestamp > neighborExpiryMs
            if (expired) removedCount++
            expired
        }

        return removedCount
    }

    /**
     * Clear all neighbors
     */
    fun clear() {
        neighborMap.clear()
    }

    /**
     * Statistics about neighbor quality
     */
    fun getStatistics(): NeighborStatistics {
        cleanupExpiredNeighbors()

        val neighbors = neighborMap.values.toList()

        // An empty map reports 0.0 for the average, minimum and maximum rather than NaN or null.
        return NeighborStatistics(
            totalNeighbors = neighborMap.size,
            averageSuccessRate = if (neighbors.isNotEmpty()) neighbors.map { it.successRate }.average() else 0.0,
            minSuccessRate = neighbors.minOfOrNull { it.successRate } ?: 0.0,
            maxSuccessRate = neighbors.maxOfOrNull { it.successRate } ?: 0.0
        )
    }
}
