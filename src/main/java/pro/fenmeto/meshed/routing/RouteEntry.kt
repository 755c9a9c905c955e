/*
 * Holds one route, meaning its destination, next hop and metric, plus the time the entry was
 * created.
 */
package pro.fenmeto.meshed.routing

/**
 * Routing table entry.
 */
data class RouteEntry(
    /** Destination node ID */
    val destination: String?,
    /** Next hop node ID */
    val nextHop: String?,
    /** Metric (distance) to destination */
    val metric: Int,
    /** Timestamp of last update */
    val timestamp: Long = System.currentTimeMillis()
) {
    /** True when the entry is older than [timeoutMs] milliseconds. */
    fun isStale(timeoutMs: Long = 60000): Boolean {
        // The check is strictly greater, so with the default 60000 an entry exactly 60000 ms old
        // is not yet stale.
        return System.currentTimeMillis() - timestamp > timeoutMs
    }
}
