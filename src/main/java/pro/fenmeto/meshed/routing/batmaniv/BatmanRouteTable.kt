/*
 * Keeps one BATMAN IV route per destination in a concurrent map keyed by destination ID. Routes
 * enter only through updateRoute, which drops links below the TQ floor, keeps whichever route has
 * the strictly higher TQ, comes fresh through the current next hop or replaces a stale route, and evicts the lowest-TQ entry when a new destination meets a full table. Staleness is
 * judged lazily: getRoute hides expired entries without deleting them, and only getRoutingTable
 * purges them before it exports entries with TQ turned into a cost metric.
 */
package pro.fenmeto.meshed.routing.batmaniv

import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.RoutingTable
import java.util.concurrent.ConcurrentHashMap

/**
 * Routing table for BATMAN IV routes
 *
 * Manages destination → route mappings with automatic:
 * - Route expiration (stale routes are removed)
 * - TQ-based updates (better routes replace worse ones)
 * - Memory limits (evicts worst routes when limit reached)
 */
class BatmanRouteTable(
    private val maxRoutes: Int = DEFAULT_MAX_ROUTES,
    private val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS
) {
    /**
     * Each map call is atomic on its own, but updateRoute's read of the existing route and its
     * later put are separate calls.
     */
    private val routes = ConcurrentHashMap<String, BatmanRoute>()

    /**
     * Get best route for destination
     *
     * @return Route if exists and not stale, null otherwise
     */
    fun getRoute(destination: String?): BatmanRoute? {
        val route = routes[destination] ?: return null
        // An expired route stays stored here and is only reported as absent until cleanup removes
        // it or a new update replaces it.
        return if (!route.isStale(routeTimeoutMs)) route else null
    }

    /**
     * Update route in table
     *
     * Updates only if new TQ is better than existing route TQ, the existing route is stale, or it
     * comes through the existing route's next hop (which refreshes that route).
     * Automatically adds route if no existing route for destination.
     *
     * @param destination Destination device ID
     * @param nextHop Next hop device ID
     * @param tq Transmit Quality of route
     * @param hopCount Number of hops to destination
     * @return true if route was added/updated, false otherwise
     */
    fun updateRoute(destination: String?, nextHop: String?, tq: Int, hopCount: Int): Boolean {
        // Reject very low quality routes
        if (tq < MIN_TQ_THRESHOLD) {
            return false
        }

        val dest = destination ?: return false

        val existing = routes[dest]
        // Strictly greater wins over another next hop; through the same next hop the route is
        // refreshed with the new TQ and timestamp, so it lives as long as OGMs come that way.
        val shouldUpdate = existing == null || existing.isStale(routeTimeoutMs) ||
            tq > existing.tq || nextHop == existing.nextHop

        if (shouldUpdate) {
            // Enforce route limit before adding
            if (existing == null && routes.size >= maxRoutes) {
                // Removes exactly one entry, so after the put below the table holds at most
                // maxRoutes entries.
                evictWorstRoute()
            }

            val newRoute = BatmanRoute(
                destination = dest,
                nextHop = nextHop,
                tq = tq,
                hopCount = hopCount,
                timestamp = System.currentTimeMillis()
            )
            // Replaces the whole entry, so the new timestamp restarts the timeout from now.
            routes[dest] = newRoute
            return true
        }

        return false // Existing route is better
    }

    /**
     * Remove route for destination
     *
     * @param destination Destination device ID
     * @return Removed route, or null if no route existed
     */
    fun removeRoute(destination: String?): BatmanRoute? {
        return routes.remove(destination)
    }

    /**
     * Remove all routes through specific next hop
     *
     * Used when a neighbor disconnects.
     */
    fun removeRoutesByNextHop(nextHop: String?) {
        // Routes are matched by next hop, so every destination learned through that neighbor
        // disappears in one pass.
        routes.entries.removeIf { it.value.nextHop == nextHop }
    }

    /**
     * Convert to generic RoutingTable for unified storage
     *
     * Cleans up expired routes before conversion.
     *
     * @return RoutingTable with RouteEntry for each active route
     */
    fun getRoutingTable(): RoutingTable {
        // Clean up stale routes first
        cleanupExpiredRoutes()

        // For example, tq 200 becomes metric 55 and the top tq of 255 becomes 0, so lower metrics
        // mean better links; since tq below 50 never enters the table, metrics stay within 0..205.
        val routeEntries = routes.values.map { route ->
            RouteEntry(
                route.destination,
                route.nextHop,
                MAX_TQ - route.tq, // Convert TQ to metric (lower is better)
                route.timestamp
            )
        }

        return RoutingTable(routeEntries)
    }

    /**
     * Clear all routes
     */
    fun clear() {
        routes.clear()
    }

    /**
     * Get number of routes in table
     */
    fun getSize(): Int = routes.size

    /**
     * Remove stale routes
     *
     * Called before building the routing table.
     */
    private fun cleanupExpiredRoutes() {
        routes.entries.removeIf { it.value.isStale(routeTimeoutMs) }
    }

    /**
     * Evict worst route (lowest TQ) when table is full
     *
     * Called when table has reached maxRoutes limit.
     */
    private fun evictWorstRoute() {
        // Scans every entry; when several share the lowest TQ, the one that iterates first is
        // removed.
        val worst = routes.entries.minByOrNull { it.value.tq }
        if (worst != null) {
            routes.remove(worst.key)
        }
    }

    companion object {
        /** Default maximum routes in table */
        const val DEFAULT_MAX_ROUTES = 1000

        /** Default route timeout: 10 seconds without update */
        const val DEFAULT_ROUTE_TIMEOUT_MS = 10_000L

        /** Minimum TQ to accept route (below this is too unreliable) */
        const val MIN_TQ_THRESHOLD = 50

        /** Maximum TQ value */
        const val MAX_TQ = 255
    }
}
