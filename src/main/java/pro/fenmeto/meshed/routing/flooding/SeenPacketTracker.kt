/*
 * Remembers packet IDs with the time each was marked, so a caller can drop packets it has already
 * handled. A caller asks isSeen first and then calls markAsSeen, because isSeen only reads
 * membership and never records the ID. Each isSeen call also bumps a shared counter that starts a
 * timeout sweep on every Nth call, and it starts an oldest-first eviction once the map outgrows
 * its limit.
 */
package pro.fenmeto.meshed.routing.flooding

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks seen packets to prevent duplicate processing in flooding routers.
 * Uses timestamp-based tracking for memory efficiency.
 *
 * ## Features
 * - Thread-safe packet tracking
 * - Configurable size limits with oldest-first eviction
 * - Timestamp-based expiration for memory efficiency
 * - Periodic cleanup of old entries
 *
 * ## Memory Management
 * The tracker automatically manages memory by:
 * - Removing entries older than [timeoutMs] during cleanup
 * - Evicting oldest entries when [maxSeenPackets] limit is exceeded
 * - Storing only timestamps instead of full packets
 *
 * ## Usage Example
 * ```kotlin
 * val tracker = SeenPacketTracker(maxSeenPackets = 50000, timeoutMs = 600000)
 *
 * // In router's route() method:
 * if (tracker.isSeen(packetId)) {
 *     return emptyList() // Drop duplicate
 * }
 * tracker.markAsSeen(packetId)
 * ```
 *
 * @property maxSeenPackets Maximum number of packets to track (default: 10000)
 * @property timeoutMs Packet expiration timeout in milliseconds (default: 5 minutes)
 * @property cleanupIntervalPackets How often to run cleanup (default: every 100 packets)
 */
class SeenPacketTracker(
    private val maxSeenPackets: Int = DEFAULT_MAX_SEEN_PACKETS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val cleanupIntervalPackets: Int = DEFAULT_CLEANUP_INTERVAL
) {

    /**
     * Maps packet ID to the millisecond time it was last marked; marking an ID again overwrites
     * the time and so restarts its expiry.
     */
    private val seenPackets = ConcurrentHashMap<String, Long>()
    private val routeCallCount = AtomicInteger(0)

    companion object {
        /** Default maximum packets to track */
        const val DEFAULT_MAX_SEEN_PACKETS = 10000

        /** Default packet expiration timeout (5 minutes) */
        const val DEFAULT_TIMEOUT_MS = 5 * 60 * 1000L

        /** How often to run cleanup (every N calls to isSeen) */
        const val DEFAULT_CLEANUP_INTERVAL = 100

        /** Percentage of entries to remove when limit is reached */
        const val EVICTION_PERCENTAGE = 0.1 // Remove 10% of max when full
    }

    /**
     * Check if a packet has been seen before.
     *
     * Also triggers periodic cleanup and eviction if needed.
     *
     * @param packetId Packet identifier value
     * @return true if packet was seen before, false otherwise
     */
    fun isSeen(packetId: String?): Boolean {
        // Periodic cleanup based on call count
        val currentCount = routeCallCount.incrementAndGet()
        // With the default interval of 100, calls 100, 200, 300 and so on run the sweep, and all
        // other calls skip it.
        if (currentCount % cleanupIntervalPackets == 0) {
            cleanup()
        }

        // Check size limit and evict oldest if needed
        if (seenPackets.size > maxSeenPackets) {
            // Fires only once the map holds more than the limit: with a limit of 10000 and 10001
            // entries present, 10% of the limit, 1000 entries, are removed, leaving 9001. With a
            // limit below 10 the count truncates to 0 and nothing is evicted.
            evictOldestPackets(count = (maxSeenPackets * EVICTION_PERCENTAGE).toInt())
        }

        // The answer comes after any sweep or eviction, so an ID that has just expired or been
        // evicted reports as unseen.
        return packetId != null && seenPackets.containsKey(packetId)
    }

    /**
     * Mark a packet as seen.
     *
     * Stores only the current timestamp. A null id is not recorded.
     *
     * @param packetId Packet identifier value
     * @return Timestamp used for the mark
     */
    fun markAsSeen(packetId: String?): Long {
        // The time is read even for a null ID, so the caller always gets a timestamp back although
        // nothing was stored.
        val timestamp = System.currentTimeMillis()
        if (packetId != null) {
            seenPackets[packetId] = timestamp
        }
        return timestamp
    }

    /**
     * Remove packets that haven't been seen recently.
     *
     * Packets older than [timeoutMs] are removed.
     *
     * @return Number of packets removed
     */
    fun cleanup(): Int {
        val now = System.currentTimeMillis()
        var removedCount = 0

        // An entry expires only when its age strictly exceeds the timeout: with 300000 ms, an age
        // of 300001 is removed and an age of 300000 is kept.
        seenPackets.entries.removeAll { (_, timestamp) ->
            val isExpired = (now - timestamp) > timeoutMs
            if (isExpired) removedCount++
            isExpired
        }

        return removedCount
    }

    /**
     * Evict oldest entries when size limit is reached.
     *
     * Removes the entries with the oldest timestamps.
     *
     * @param count Number of entries to remove
     * @return Number of entries actually removed
     */
    fun evictOldestPackets(count: Int): Int {
        if (count <= 0) return 0

        // Sorts a snapshot of every entry by timestamp, so each eviction sorts the whole map;
        // entries with equal times keep their snapshot order because the sort is stable.
        val toRemove = seenPackets.entries
            .sortedBy { it.value }
            .take(count)
            .map { it.key }

        toRemove.forEach { seenPackets.remove(it) }

        // The result is the number of keys chosen, counted whether or not each remove call found
        // its entry.
        return toRemove.size
    }

    /**
     * Clear all seen packet history.
     */
    fun clear() {
        seenPackets.clear()
        // Resetting the counter also restarts the sweep schedule from zero.
        routeCallCount.set(0)
    }

    /**
     * Get the current number of tracked packets.
     *
     * @return Number of packets in cache
     */
    fun getSeenPacketCount(): Int = seenPackets.size

    /**
     * Check if a packet was seen recently (within time window).
     *
     * @param packetId Packet identifier value
     * @param windowMs Time window in milliseconds
     * @return true if packet was seen within the window
     */
    fun wasSeenRecently(packetId: String?, windowMs: Long): Boolean {
        val timestamp = packetId?.let { seenPackets[it] } ?: return false
        // The window is inclusive: an ID marked 500 ms ago counts as recent for a 500 ms window.
        return (System.currentTimeMillis() - timestamp) <= windowMs
    }

    /**
     * Get timestamp when packet was marked as seen.
     *
     * @param packetId Packet identifier value
     * @return Timestamp in milliseconds, or null if not seen
     */
    fun getSeenTimestamp(packetId: String?): Long? {
        return seenPackets[packetId]
    }

    /**
     * Get current tracker statistics.
     *
     * @return SeenPacketStats with current state
     */
    fun getStats(): SeenPacketStats {
        val now = System.currentTimeMillis()
        val timestamps = seenPackets.values.toList()
        // With no entries both bounds fall back to now, so both reported ages are zero.
        val oldestTimestamp = timestamps.minOrNull() ?: now
        val newestTimestamp = timestamps.maxOrNull() ?: now

        // The fill percentage truncates to an integer: 2599 tracked against a limit of 10000 gives
        // 25.
        return SeenPacketStats(
            seenPackets.size,
            maxSeenPackets,
            (seenPackets.size.toDouble() / maxSeenPackets * 100).toInt(),
            now - oldestTimestamp,
            now - newestTimestamp,
            routeCallCount.get()
        )
    }
}
