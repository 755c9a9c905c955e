/*
 * Runs the route discovery side of AODV for one device: it builds outgoing route requests, answers
 * or relays incoming requests and replies, and spreads route errors. Every packet leaves through
 * the onControlMessage callback, already encoded by AodvCodec, so nothing is sent unless a caller
 * assigns it. Routes live in the shared AodvRouteTable. This class keeps only its own sequence and
 * request counters, plus a time-stamped map of recently seen requests that it uses to drop
 * duplicates.
 */
package pro.fenmeto.meshed.routing.aodv

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import pro.fenmeto.meshed.routing.RouterControlMessage
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Handles AODV Route Request (RREQ) processing and generation.
 */
class RouteRequestProcessor(
    private val deviceId: String?,
    private val routeTable: AodvRouteTable,
    private val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS,
    private val seenRreqTimeoutMs: Long = DEFAULT_SEEN_RREQ_TIMEOUT_MS,
) {
    // Our sequence number (incremented with each request/reply we originate)
    private val sequenceNumber = AtomicInteger(0)

    // RREQ ID counter
    private val rreqId = AtomicInteger(0)

    // Seen RREQs for duplicate detection (originator + rreqId)
    private val seenRreqs = ConcurrentHashMap<RreqKey, Long>()

    // Callbacks
    var onControlMessage: ((RouterControlMessage) -> Unit)? = null
    /**
     * Invoked with the sender and 1 for every RREP and for every incoming RREQ that gets past the
     * self and duplicate checks.
     */
    var onNeighborDiscovered: ((neighborId: String?, numInterfaces: Int) -> Unit)? = null

    /**
     * Get current sequence number
     */
    fun getCurrentSequenceNumber(): Int = sequenceNumber.get()

    /**
     * Get current RREQ ID
     */
    fun getCurrentRreqId(): Int = rreqId.get()

    /**
     * Generate a new Route Request for a destination
     */
    fun generateRreq(destination: String?): RreqPacket {
        // Both counters rise on every call, so the first request carries rreqId 1 and
        // originatorSeqNum 1. Receivers use the pair of deviceId and rreqId to drop repeats.
        val newRreqId = rreqId.incrementAndGet()
        val originatorSeqNum = sequenceNumber.incrementAndGet()
        val destRoute = routeTable.getRouteOrExpired(destination)
        // When no route is found, the request asks for destination sequence 0. Any route with a
        // non-negative sequence number then passes the intermediate-reply test in processRreq.
        val destSeqNum = destRoute?.destinationSeqNum ?: 0

        return RreqPacket(
            rreqId = newRreqId,
            destination = destination,
            destinationSeqNum = destSeqNum,
            originator = deviceId,
            originatorSeqNum = originatorSeqNum,
            hopCount = 0,
        )
    }

    /**
     * Process an incoming RREQ
     */
    fun processRreq(
        rreq: RreqPacket,
        sender: String?,
    ) {
        // Ignore our own RREQs
        if (rreq.originator == deviceId) {
            MeshLogger.d("AODV: Ignoring RREQ from self")
            return
        }

        // Duplicates are recognised by originator and request ID together. Cleanup runs first, so
        // an entry older than seenRreqTimeoutMs no longer counts: with the default 10000 ms, a
        // request seen at t=0 and heard again at t=10001 is treated as new.
        val rreqKey = RreqKey(rreq.originator, rreq.rreqId)
        // now is read once and serves both as the seen-time stamp and as the clock for the
        // remaining-lifetime calculation further down.
        val now = System.currentTimeMillis()

        // Clean up old seen RREQs
        cleanupSeenRreqs()

        // Check for duplicate
        if (seenRreqs.containsKey(rreqKey)) {
            MeshLogger.d("AODV: Ignoring duplicate RREQ from ${rreq.originator}")
            return
        }

        // Mark as seen
        seenRreqs[rreqKey] = now

        // Create/update reverse route to originator
        onNeighborDiscovered?.invoke(sender, 1)
        // The request is marked as seen before any reply or forwarding, so copies that arrive
        // later through other neighbors are dropped. The reverse route points at the neighbor that
        // handed over the request and is one hop longer than the distance the request has
        // travelled: hopCount 2 on arrival gives a 3-hop route.
        routeTable.createOrUpdateReverseRoute(
            originator = rreq.originator,
            nextHop = sender,
            hopCount = rreq.hopCount + 1,
            seqNum = rreq.originatorSeqNum,
        )

        // Check if we are the destination
        if (rreq.destination == deviceId) {
            // The destination raises its own sequence number before replying. The RREP starts at
            // hop 0, and each receiver adds one.
            val mySeqNum = sequenceNumber.incrementAndGet()
            val rrep =
                RrepPacket(
                    destination = deviceId,
                    destinationSeqNum = mySeqNum,
                    originator = rreq.originator,
                    hopCount = 0,
                    lifetimeMs = routeTimeoutMs,
                )

            MeshLogger.d("AODV: Destination reached, sending RREP to ${rreq.originator}")
            // The reply goes to the neighbor that delivered the request, which is the first hop of
            // the reverse route just created.
            onControlMessage?.invoke(
                RouterControlMessage.RouteReply(
                    data = AodvCodec.encodeRrep(rrep),
                    destination = sender,
                ),
            )
            return
        }

        // Check if we have a fresh route to destination
        val existingRoute = routeTable.getRoute(rreq.destination)
        // An intermediate node answers only when its route is at least as fresh as the sequence
        // number the originator asked for. Otherwise the request keeps travelling.
        if (existingRoute != null && existingRoute.destinationSeqNum >= rreq.destinationSeqNum) {
            // The advertised lifetime is whatever is left of routeTimeoutMs since the route's
            // timestamp. With 30000 ms and a route stamped 12000 ms ago, the reply carries 18000
            // ms.
            val rrep =
                RrepPacket(
                    destination = rreq.destination,
                    destinationSeqNum = existingRoute.destinationSeqNum,
                    originator = rreq.originator,
                    hopCount = existingRoute.hopCount,
                    lifetimeMs = routeTimeoutMs - (now - existingRoute.timestamp),
                )

            MeshLogger.d("AODV: Intermediate node has route, sending RREP")
            onControlMessage?.invoke(
                RouterControlMessage.RouteReply(
                    data = AodvCodec.encodeRrep(rrep),
                    destination = sender,
                ),
            )
            return
        }

        // Forward RREQ
        val forwardedRreq =
            rreq.copy(
                hopCount = rreq.hopCount + 1,
            )

        MeshLogger.d("AODV: Forwarding RREQ for ${rreq.destination}")
        // A forwarded request carries no next hop, only the destination and the request ID. Its
        // hop count has already been raised, so the next receiver's reverse route is one hop
        // longer.
        onControlMessage?.invoke(
            RouterControlMessage.RouteRequest(
                data = AodvCodec.encodeRreq(forwardedRreq),
                destinationId = forwardedRreq.destination,
                requestId = forwardedRreq.rreqId,
            ),
        )
    }

    /**
     * Process an incoming RREP
     * @return destination if this RREP addresses us
     */
    fun processRrep(
        rrep: RrepPacket,
        sender: String?,
    ): String? {
        // Mark sender as neighbor
        onNeighborDiscovered?.invoke(sender, 1)

        // Create/update forward route
        val hopCount = rrep.hopCount + 1
        // The forward route is one hop longer than the reply reports, because the sender is one
        // hop away. The boolean result only decides whether the change is logged.
        val updated =
            routeTable.updateRoute(
                destination = rrep.destination,
                nextHop = sender,
                hopCount = hopCount,
                destinationSeqNum = rrep.destinationSeqNum,
                lifetimeMs = rrep.lifetimeMs,
            )

        if (updated) {
            MeshLogger.i("AODV: Route to ${rrep.destination} via $sender (hops: $hopCount)")
        }

        // If we are the originator, route discovery complete
        if (rrep.originator == deviceId) {
            // Only the originator gets a non-null result: the destination whose discovery has
            // finished.
            return rrep.destination
        }

        // Forward RREP toward originator
        val reverseRoute = routeTable.getRoute(rrep.originator)
        // Relaying depends on the reverse route built while the request passed through. Without
        // one, the reply is dropped and null is returned.
        if (reverseRoute != null) {
            // The relayed copy carries the hop count that already includes this node.
            val forwardedRrep = rrep.copy(hopCount = hopCount)
            onControlMessage?.invoke(
                RouterControlMessage.RouteReply(
                    data = AodvCodec.encodeRrep(forwardedRrep),
                    destination = reverseRoute.nextHop,
                ),
            )
        }

        return null
    }

    /**
     * Process an incoming RERR
     */
    fun processRerr(rerr: RerrPacket) {
        // Only the destinations this call reports as affected are forwarded, so an error about
        // routes this node never held stops here.
        val affectedRoutes = routeTable.invalidateRoutes(rerr.unreachableDestinations)

        // Notify about invalidations
        for (dest in affectedRoutes) {
            MeshLogger.w("AODV: Route to $dest invalidated")
        }

        // Forward RERR to affected upstream nodes
        if (affectedRoutes.isNotEmpty()) {
            val forwardedRerr =
                RerrPacket(
                    unreachableDestinations =
                        affectedRoutes.map { dest ->
                            val existing = rerr.unreachableDestinations.find { it.destination == dest }
                            // Each forwarded entry takes the incoming sequence number plus one, or
                            // 1 when no entry matches: an incoming 7 goes out as 8.
                            UnreachableDestination(
                                destination = dest,
                                sequenceNum = (existing?.sequenceNum ?: 0) + 1,
                            )
                        },
                )
            onControlMessage?.invoke(
                RouterControlMessage.RouteError(
                    data = AodvCodec.encodeRerr(forwardedRerr),
                ),
            )
        }
    }

    /**
     * Generate RERR for a broken link
     */
    fun reportBrokenLink(destination: String?) {
        // A RERR is produced only when a route was actually removed. It reports the route's
        // sequence number plus one, so 4 becomes 5.
        val route = routeTable.removeRoute(destination)
        if (route != null) {
            val rerr =
                RerrPacket(
                    unreachableDestinations =
                        listOf(
                            UnreachableDestination(
                                destination = destination,
                                sequenceNum = route.destinationSeqNum + 1,
                            ),
                        ),
                )
            MeshLogger.w("AODV: Reporting broken link to $destination")
            onControlMessage?.invoke(
                RouterControlMessage.RouteError(
                    data = AodvCodec.encodeRerr(rerr),
                ),
            )
        }
    }

    /**
     * Drops entries stamped before now minus seenRreqTimeoutMs. It runs only at the start of
     * processRreq, so the map shrinks only when requests arrive.
     */
    private fun cleanupSeenRreqs() {
        val cutoff = System.currentTimeMillis() - seenRreqTimeoutMs
        seenRreqs.entries.removeIf { it.value < cutoff }
    }

    /**
     * Clear all seen RREQs
     */
    fun clearSeenRreqs() {
        // After clearing, any request is processed again, even one already handled.
        seenRreqs.clear()
    }

    companion object {
        /**
         * Lifetime given to replies from the destination itself, and the base from which
         * intermediate replies subtract the route's age.
         */
        private const val DEFAULT_ROUTE_TIMEOUT_MS = 30000L
        /**
         * How long a seen request stays in the duplicate map.
         */
        private const val DEFAULT_SEEN_RREQ_TIMEOUT_MS = 10000L
    }
}
