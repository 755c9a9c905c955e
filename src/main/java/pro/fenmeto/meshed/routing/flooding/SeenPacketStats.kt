/*
 * Holds a snapshot of seen-packet cache figures, with two flags computed from utilizationPercent
 * on each read. A value of 92 makes isNearlyFull true but isCriticallyFull false, and 95 or more
 * makes both true.
 */
package pro.fenmeto.meshed.routing.flooding

/**
 * Statistics about seen packets tracked for duplicate prevention.
 *
 * Provides insight into the health of the seen-packet cache.
 *
 * @property totalPackets Number of unique packets in the cache
 * @property maxCapacity Maximum capacity of the cache
 * @property utilizationPercent Percentage of cache in use (0-100)
 * @property oldestPacketAgeMs Age in milliseconds of the oldest packet in cache
 * @property newestPacketAgeMs Age in milliseconds of the newest packet in cache
 * @property routeCallCount Total number of route() calls made (for testing/monitoring)
 */
data class SeenPacketStats(
    val totalPackets: Int,
    val maxCapacity: Int,
    val utilizationPercent: Int,
    val oldestPacketAgeMs: Long,
    val newestPacketAgeMs: Long,
    val routeCallCount: Int
) {
    /**
     * Returns true if utilization is at least 90%.
     * Indicates cache pressure.
     */
    val isNearlyFull: Boolean
        get() = utilizationPercent >= 90

    /**
     * Returns true if utilization is at least 95%.
     */
    val isCriticallyFull: Boolean
        get() = utilizationPercent >= 95

    /**
     * trimIndent strips the shared leading whitespace, so the text starts at column zero with the
     * fields indented one level beneath it, for example packets=12/100 (12%).
     */
    override fun toString(): String = """
        SeenPacketStats(
            packets=$totalPackets/$maxCapacity ($utilizationPercent%),
            oldestAge=${oldestPacketAgeMs}ms,
            newestAge=${newestPacketAgeMs}ms,
            calls=$routeCallCount
        )
    """.trimIndent()
}
