/*
 * Holds an immutable list of route entries and answers lookups over it. Several routes to one
 * destination may coexist, and the best route is the entry with the lowest metric. Pruning builds
 * a new table instead of changing this one, so callers must keep the returned value.
 */
package pro.fenmeto.meshed.routing

/**
 * Data class for storing routing table entries.
 */
data class RoutingTable(
    val routes: List<RouteEntry> = emptyList()
) {
    /**
     * Find the best route to a destination.
     * Returns null if no route exists.
     */
    fun findRoute(destination: String?): RouteEntry? {
        // Ties on metric go to the earliest matching entry in the list, and no match gives null.
        return routes
            .filter { it.destination == destination }
            .minByOrNull { it.metric }
    }
    
    /**
     * Get the best route to a destination.
     * Alias for findRoute.
     */
    fun getRoute(destination: String?): RouteEntry? = findRoute(destination)
    
    /**
     * Get the best route to a destination.
     * Alias for findRoute.
     */
    fun getBestRoute(destination: String?): RouteEntry? = findRoute(destination)
    
    /**
     * Get all routes to a destination.
     */
    fun getAllRoutes(destination: String?): List<RouteEntry> {
        return routes.filter { it.destination == destination }
    }
    
    /**
     * Get all neighbors (next hops) from the routing table.
     */
    fun getNeighbors(): Set<String> {
        // Entries with a null next hop are skipped, and duplicate hops collapse into one member of
        // the set.
        return routes.mapNotNull { it.nextHop }.toSet()
    }
    
    /**
     * Check if a route exists to a destination.
     */
    fun hasRoute(destination: String?): Boolean {
        return routes.any { it.destination == destination }
    }
    
    /**
     * Get routes sorted by metric (best first).
     */
    fun getSortedRoutes(): List<RouteEntry> {
        return routes.sortedBy { it.metric }
    }
    
    /**
     * Remove stale routes.
     */
    fun removeStaleRoutes(timeoutMs: Long): RoutingTable {
        // The original table is left untouched; only the returned copy lacks the stale entries.
        return RoutingTable(routes.filter { !it.isStale(timeoutMs) })
    }
}
