/*
 * Keeps one BatmanSlidingWindow per neighbor ID in a concurrent map and answers reception-quality
 * queries from those windows. addOgm creates a neighbor's window when first needed, records the
 * sequence number and returns the refreshed RQ; getRQ only reads, and reports 255 for neighbors it
 * has never seen. The map is bounded: creating a window at the limit evicts another one first, and
 * cleanupStaleWindows trims any overshoot. removeNeighbor and clear drop history, so a returning
 * neighbor restarts from an empty window.
 */
package pro.fenmeto.meshed.routing.batmaniv

import pro.fenmeto.meshed.utils.MeshLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks neighbor link quality using sliding windows
 *
 * Maintains sliding window per neighbor to calculate Reception Quality (RQ).
 * Provides automatic memory management with maximum window count limit.
 */
class NeighborQualityTracker(
    private val maxNeighborWindows: Int = DEFAULT_MAX_NEIGHBOR_WINDOWS,
    private val windowSize: Int = BatmanSlidingWindow.DEFAULT_WINDOW_SIZE
) {
    /** Thread-safe map of neighbor device ID → sliding window */
    private val neighborWindows = ConcurrentHashMap<String, BatmanSlidingWindow>()

    /**
     * Add OGM from neighbor and update their sliding window
     *
     * @param neighborId Device ID of neighbor who sent OGM
     * @param seqNum Sequence number from OGM
     * @return Current Reception Quality (RQ) for this neighbor
     */
    fun addOgm(neighborId: String?, seqNum: UInt): Int {
        val window = getOrCreateWindow(neighborId)
        window.addOgm(seqNum)
        val rq = window.calculateRQ()

        MeshLogger.d("BATMAN IV: Added OGM seq=$seqNum from $neighborId, RQ=$rq")

        return rq
    }

    /**
     * Get Reception Quality (RQ) for a specific neighbor
     *
     * @param neighborId Device ID of neighbor
     * @return RQ value (0-255), or 255 (MAX_TQ) if neighbor unknown
     */
    fun getRQ(neighborId: String?): Int {
        val window = neighborId?.let { neighborWindows[it] } ?: return BatmanSlidingWindow.MAX_TQ
        return window.calculateRQ()
    }

    /**
     * Get or create sliding window for neighbor
     *
     * Enforces maximum window count limit to prevent memory exhaustion.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getOrCreateWindow(neighborId: String?): BatmanSlidingWindow {
        // A null ID gets an untracked window and never reaches getOrPut. The lambda runs only when
        // no window exists yet, so traffic from a known neighbor never triggers eviction.
        if (neighborId == null) return BatmanSlidingWindow(windowSize)
        return neighborWindows.getOrPut(neighborId) {
            if (neighborWindows.size >= maxNeighborWindows) {
                // Eviction happens before the new window is inserted, so on a single thread the
                // count never goes past maxNeighborWindows.
                evictOldestWindow()
            }
            BatmanSlidingWindow(windowSize)
        }
    }

    /**
     * Remove neighbor and their sliding window
     *
     * Should be called when neighbor disconnects or times out.
     */
    fun removeNeighbor(neighborId: String?) {
        neighborId?.let { neighborWindows.remove(it) }
        MeshLogger.d("BATMAN IV: Removed neighbor window for $neighborId")
    }

    /**
     * Get number of neighbors being tracked
     */
    fun getWindowCount(): Int = neighborWindows.size

    /**
     * Clear all neighbor windows
     */
    fun clear() {
        neighborWindows.clear()
    }

    /**
     * Evict window when limit is reached
     *
     * Removes the first key in the map's iteration order.
     */
    private fun evictOldestWindow() {
        // ConcurrentHashMap iterates in hash order, so the neighbor removed here is not chosen by
        // age or by quality.
        val toRemove = neighborWindows.keys.firstOrNull()
        if (toRemove != null) {
            neighborWindows.remove(toRemove)
            MeshLogger.w("BATMAN IV: Evicted window for $toRemove (limit reached)")
        }
    }

    /**
     * Clean up stale windows
     *
     * Removes windows beyond the maximum window count.
     */
    fun cleanupStaleWindows(): Int {
        // Only the size limit is enforced
        if (neighborWindows.size <= maxNeighborWindows) {
            // Nothing is removed while the count is within the limit, for example 500 windows with
            // a limit of 500.
            return 0
        }

        val excess = neighborWindows.size - maxNeighborWindows
        // Example: 503 windows with a limit of 500 give an excess of 3, and the first three keys
        // in iteration order are removed.
        val toRemove = neighborWindows.keys.take(excess)
        toRemove.forEach { neighborWindows.remove(it) }

        MeshLogger.w("BATMAN IV: Cleaned up $excess stale neighbor windows")
        return excess
    }

    /**
     * Get statistics about neighbor quality
     *
     * @return NeighborQualityStatistics with averages
     */
    fun getStatistics(): NeighborQualityStatistics {
        val avgRQ = if (neighborWindows.isNotEmpty()) {
            // Each RQ is recomputed here, and the mean is truncated, so RQs of 255 and 128 average
            // 191.5 and report 191.
            neighborWindows.values.map { it.calculateRQ() }.average().toInt()
        } else {
            // Unlike getRQ, an empty tracker reports 0 rather than 255.
            0
        }

        return NeighborQualityStatistics(
            windowCount = neighborWindows.size,
            averageRQ = avgRQ
        )
    }

    companion object {
        /** Default maximum neighbors to track */
        const val DEFAULT_MAX_NEIGHBOR_WINDOWS = 500
    }
}
