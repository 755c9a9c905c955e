/*
 * Keeps AODV routes in a concurrent map keyed by destination, one entry per destination. Forward
 * routes (updateRoute) and reverse routes (createOrUpdateReverseRoute) go through the same
 * freshness rule: a higher sequence number wins, and on an equal one a shorter path wins.
 * Inserting at capacity first evicts the entry with the most hops. Reads through getRoute hide
 * stale entries, but only getRoutingTable actually purges them. RERR handling removes matching
 * entries and reports which ones were present.
 */
package pro.fenmeto.meshed.routing.aodv

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.RoutingTable

/**
 * AODV routing table.
 *
 * Stores routes to destinations with AODV-specific metadata:
 * - Destination sequence numbers for loop prevention
 * - Route lifetime and expiration
 * - Next hop forwarding information
 *
 * @property maxRoutes Maximum number of routes to store
 * @property routeTimeoutMs Route timeout in milliseconds
 */
class AodvRouteTable(
    private val maxRoutes: Int = DEFAULT_MAX_ROUTES,
    private val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS
) {
  companion object {
    const val DEFAULT_MAX_ROUTES = 1000
    /**
     * Serves both as the expiry age for getRoute and cleanup and as the lifetime stored on reverse
     * routes.
     */
    const val DEFAULT_ROUTE_TIMEOUT_MS = 30000L // 30 seconds
  }

  /**
   * ConcurrentHashMap rejects null keys, so lookups and removals through the nullable-key methods
   * below throw NullPointerException on a null destination, while the two writers return early
   * instead.
   */
  private val routes = ConcurrentHashMap<String, AodvRoute>()

  /** Get the current number of routes. */
  fun getSize(): Int = routes.size

  /**
   * Get a route to a destination.
   *
   * @param destination Target destination
   * @return Route if found and not expired, null otherwise
   */
  fun getRoute(destination: String?): AodvRoute? {
    // An expired entry stays in the map here, so getRouteOrExpired still returns it until
    // getRoutingTable purges it.
    val route = routes[destination]
    return if (route != null && !route.isExpired(routeTimeoutMs)) {
      route
    } else {
      null
    }
  }

  /**
   * Get a route even if expired.
   *
   * @param destination Target destination
   * @return Route if found, null otherwise
   */
  fun getRouteOrExpired(destination: String?): AodvRoute? = routes[destination]

  /**
   * Update or create a route.
   *
   * @param destination Target destination
   * @param nextHop Next hop neighbor
   * @param hopCount Hops to destination
   * @param destinationSeqNum Destination's sequence number
   * @param lifetimeMs Route lifetime
   * @return True if route was updated/created
   */
  @Synchronized
  fun updateRoute(
      destination: String?,
      nextHop: String?,
      hopCount: Int,
      destinationSeqNum: Int,
      lifetimeMs: Long
  ): Boolean {
    // A null destination stores nothing and reports false.
    val dest = destination ?: return false
    val existingRoute = routes[dest]

    // Update if: no route exists, sequence number is newer, or same sequence
    // number but shorter path
    val shouldUpdate =
        existingRoute == null ||
            existingRoute.destinationSeqNum < destinationSeqNum ||
            (existingRoute.destinationSeqNum == destinationSeqNum &&
                existingRoute.hopCount > hopCount)

    // With an existing entry at seq 5 and 3 hops, an update with seq 5 and 2 hops replaces it, seq
    // 5 and 3 hops keeps it, and seq 4 with 1 hop keeps it.
    if (shouldUpdate) {
      // Eviction happens only when dest has no entry yet and the table is full.
      if (existingRoute == null && routes.size >= maxRoutes) {
        evictWorstRoute()
      }

      // Both timestamp and lastUsed restart now, so a replaced route's age resets to zero.
      routes[dest] =
          AodvRoute(
              destination = destination,
              nextHop = nextHop,
              hopCount = hopCount,
              destinationSeqNum = destinationSeqNum,
              timestamp = System.currentTimeMillis(),
              lifetimeMs = lifetimeMs,
              lastUsed = System.currentTimeMillis())
      return true
    }

    return false
  }

  /**
   * Create or update reverse route to RREQ originator.
   *
   * @param originator RREQ originator (destination for this route)
   * @param nextHop Neighbor that sent the RREQ
   * @param hopCount Hops from this node to originator
   * @param seqNum Originator's sequence number
   */
  @Synchronized
  fun createOrUpdateReverseRoute(originator: String?, nextHop: String?, hopCount: Int, seqNum: Int) {
    val orig = originator ?: return
    val existing = routes[orig]

    // Same ordering as updateRoute: a strictly newer originator sequence number, or an equal one
    // with fewer hops.
    if (existing == null ||
        existing.destinationSeqNum < seqNum ||
        (existing.destinationSeqNum == seqNum && existing.hopCount > hopCount)) {

      if (existing == null && routes.size >= maxRoutes) {
        evictWorstRoute()
      }

      // The stored lifetime is always the table's routeTimeoutMs, not a per-call value.
      routes[orig] =
          AodvRoute(
              destination = originator,
              nextHop = nextHop,
              hopCount = hopCount,
              destinationSeqNum = seqNum,
              timestamp = System.currentTimeMillis(),
              lifetimeMs = routeTimeoutMs,
              lastUsed = System.currentTimeMillis())
    }
  }

  /**
   * Update the last used timestamp for a route.
   *
   * @param destination Target destination
   */
  fun touchRoute(destination: String?) {
    // Refreshes lastUsed only; expiry still follows timestamp, so touching does not extend a
    // route's life.
    routes[destination]?.lastUsed = System.currentTimeMillis()
  }

  /**
   * Remove a route.
   *
   * @param destination Target destination to remove
   * @return Removed route or null if not found
   */
  fun removeRoute(destination: String?): AodvRoute? = routes.remove(destination)

  /**
   * Remove all routes that use a particular next hop.
   *
   * @param nextHop Neighbor whose routes are removed
   */
  fun removeRoutesByNextHop(nextHop: String?) {
    // Passing null removes every entry whose nextHop is null.
    routes.entries.removeIf { it.value.nextHop == nextHop }
  }

  /**
   * Invalidate routes based on RERR.
   *
   * @param unreachable List of unreachable destinations with sequence numbers
   * @return List of destinations that were actually in our routing table
   */
  fun invalidateRoutes(unreachable: List<UnreachableDestination>): List<String> {
    val invalidatedDestinations = mutableListOf<String>()

    unreachable.forEach { dest ->
      val destId = dest.destination ?: return@forEach
      // Destinations absent from the table are skipped and left out of the returned list.
      routes[destId]?.let { route ->
        // Only invalidate if the sequence number matches or is older
        if (route.destinationSeqNum <= dest.sequenceNum) {
          // A table seq of 7 is removed by an RERR carrying 7 or 8, but kept for an RERR carrying
          // 6.
          routes.remove(destId)
          invalidatedDestinations.add(destId)
        }
      }
    }

    return invalidatedDestinations
  }

  /**
   * Get the routing table as a RoutingTable object.
   *
   * @return RoutingTable object
   */
  fun getRoutingTable(): RoutingTable {
    // Purging first keeps stale entries out of the snapshot and shrinks the map as a side effect.
    cleanupExpiredRoutes()

    // The conversion drops the sequence number, lifetime and lastUsed.
    val routeEntries =
        routes.values.map { route ->
          RouteEntry(
              destination = route.destination,
              nextHop = route.nextHop,
              metric = route.hopCount,
              timestamp = route.timestamp)
        }

    return RoutingTable(routeEntries)
  }

  /** Clear all routes. */
  fun clear() {
    routes.clear()
  }

  /** Remove expired routes. */
  private fun cleanupExpiredRoutes() {
    routes.entries.removeIf { it.value.isExpired(routeTimeoutMs) }
  }

  /** Evict the route with the highest hop count when table is full. */
  private fun evictWorstRoute() {
    // Ties on hop count go to whichever entry iteration meets first; an empty map evicts nothing.
    routes.entries.maxByOrNull { it.value.hopCount }?.let { worstRoute ->
      routes.remove(worstRoute.key)
    }
  }
}
