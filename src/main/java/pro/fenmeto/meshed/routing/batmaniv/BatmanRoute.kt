/*
 * One learned route toward a destination, timestamped at creation so callers can expire it.
 */
package pro.fenmeto.meshed.routing.batmaniv

/**
 * BATMAN route entry.
 */
data class BatmanRoute(
    val destination: String?,
    val nextHop: String?,
    val tq: Int,
    val hopCount: Int,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Check if route is stale based on timestamp.
     */
    fun isStale(timeoutMs: Long): Boolean {
        // The comparison is strictly greater, so a route exactly timeoutMs old is still fresh.
        return System.currentTimeMillis() - timestamp > timeoutMs
    }
}
