/*
 * Routes mesh packets on demand: packets with a known route are forwarded to its next hop, and
 * packets without one trigger a route request broadcast. The router does little work itself: it
 * shares one route table between itself and the request processor, and it uses a pending-request
 * tracker to time and retry discoveries. Outgoing control messages reach the transport in two
 * ways. They go first to the event listener, then to the deprecated per-message callbacks, which
 * receive decoded packet objects. Received RREQ, RREP and RERR messages are handed to the
 * processor, and a completed RREP clears the matching pending discovery.
 */
package pro.fenmeto.meshed.routing.aodv

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterControlMessage
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.routing.flooding.SeenPacketTracker
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * AODV (Ad-hoc On-Demand Distance Vector) router.
 *
 * Implements a reactive MANET routing protocol with:
 * - Route discovery via RREQ flooding
 * - Route establishment via RREP unicast
 * - Route maintenance via RERR broadcast
 * - Route table management with lifetime and size limits
 *
 * Protocol messages (RREQ/RREP/RERR) are encoded using [AodvCodec] for
 * wire transmission. The transport layer should:
 * - Send RREQ as broadcast
 * - Send RREP as unicast back to RREQ sender
 * - Send RERR as broadcast or unicast based on topology
 *
 * Integration:
 * - [route] initiates discovery itself when no route is known; [initiateRouteDiscovery] can also be called directly
 * - [route] hands received RREQ/RREP/RERR packets to [processRreq]/[processRrep]/[processRerr]
 * - [start] calls [retryPendingRreqs] periodically (every half RREQ timeout)
 * - Use [RouterControlMessage] events via [setEventListener] to handle outgoing messages
 *
 * @param deviceId Local device identifier
 * @param rreqTimeoutMs Timeout for RREQ before retry
 * @param maxRreqRetries Maximum retry count for RREQ
 * @param routeTimeoutMs Route entry timeout
 * @param maxRoutes Maximum number of routes to keep in table
 * @param maxPendingRreqs Maximum number of pending route requests
 */
class AodvRouter(
    private val deviceId: String?,
    private val rreqTimeoutMs: Long = DEFAULT_RREQ_TIMEOUT_MS,
    private val maxRreqRetries: Int = DEFAULT_MAX_RREQ_RETRIES,
    private val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS,
    private val maxRoutes: Int = DEFAULT_MAX_ROUTES,
    private val maxPendingRreqs: Int = DEFAULT_MAX_PENDING_RREQS
) : Router {

    /**
     * Default limits: each RREQ waits 2000 ms before a retry, up to 3 retries, with routes timed
     * out after 30000 ms, and the table capped at 1000 routes and 100 pending discoveries.
     */
    companion object {
        private const val DEFAULT_RREQ_TIMEOUT_MS = 2000L
        private const val DEFAULT_MAX_RREQ_RETRIES = 3
        private const val DEFAULT_ROUTE_TIMEOUT_MS = 30000L
        private const val DEFAULT_MAX_ROUTES = 1000
        private const val DEFAULT_MAX_PENDING_RREQS = 100
    }

    // Delegated components
    private val routeTable = AodvRouteTable(maxRoutes, routeTimeoutMs)
    /**
     * The processor gets the same routeTable instance, so routes it learns from RREQ and RREP
     * traffic are the ones route() and getRoute() read.
     */
    private val requestProcessor = RouteRequestProcessor(deviceId, routeTable, routeTimeoutMs)
    /**
     * Holds one entry per destination under discovery, keyed by destination, with the RREQ ID and
     * retry count used by retryPendingRreqs().
     */
    private val pendingTracker = PendingRequestTracker(rreqTimeoutMs, maxRreqRetries, maxPendingRreqs)

    // Neighbor table (kept simple - just track metrics)
    private val neighbors = ConcurrentHashMap<String, Int>()

    // Broadcasts already passed on, so each is delivered and relayed once
    private val seenBroadcasts = SeenPacketTracker()

    // Event listener for router events (for new code)
    private var eventListener: RouterEventListener? = null

    // Runs retryPendingRreqs between start() and stop()
    private var retryExecutor: ScheduledExecutorService? = null

    // Callbacks for transport layer integration (for backward compatibility)
    @Deprecated("Use setEventListener() instead", ReplaceWith("setEventListener()"))
    private var routeDiscoveryCallback: ((destination: String) -> Unit)? = null

    /**
     * The legacy send callbacks below are only assigned through their setters and are invoked
     * after the event listener for every outgoing message of their kind.
     */
    @Deprecated("Use setEventListener() with RouterControlMessage.RouteRequest", ReplaceWith("setEventListener()"))
    private var sendRreqCallback: ((RreqPacket) -> Unit)? = null

    @Deprecated("Use setEventListener() with RouterControlMessage.RouteReply", ReplaceWith("setEventListener()"))
    private var sendRrepCallback: ((RrepPacket, nextHop: String) -> Unit)? = null

    @Deprecated("Use setEventListener() with RouterControlMessage.RouteError", ReplaceWith("setEventListener()"))
    private var sendRerrCallback: ((RerrPacket) -> Unit)? = null

    /**
     * These lambdas read eventListener and the callback fields each time they fire, so a listener
     * or callback set after construction still receives processor and retry output.
     */
    init {
        // Wire up request processor callbacks to emit events and invoke callbacks
        requestProcessor.onControlMessage = { event ->
            // Emit new event-based interface
            eventListener?.onControlMessage(event)

            // Invoke deprecated callbacks for backward compatibility
            when (event) {
                is RouterControlMessage.RouteRequest -> {
                    // The event carries encoded bytes, so they are decoded back into an RreqPacket
                    // for the legacy callback; if decoding returns null, only the event listener
                    // sees the message.
                    AodvCodec.decodeRreq(event.data)?.let { rreq ->
                        @Suppress("DEPRECATION")
                        sendRreqCallback?.invoke(rreq)
                    }
                }
                is RouterControlMessage.RouteReply -> {
                    // The legacy RREP callback needs a next hop, taken from the event's
                    // destination; when either the decode result or the destination is null the
                    // callback is skipped.
                    AodvCodec.decodeRrep(event.data)?.let { rrep ->
                        event.destination?.let { dest ->
                            @Suppress("DEPRECATION")
                            sendRrepCallback?.invoke(rrep, dest)
                        }
                    }
                }
                is RouterControlMessage.RouteError -> {
                    AodvCodec.decodeRerr(event.data)?.let { rerr ->
                        @Suppress("DEPRECATION")
                        sendRerrCallback?.invoke(rerr)
                    }
                }
            }
        }

        // Nodes the processor learns about go through the same updateNeighbor() the transport
        // calls, so neighbor metrics have one source of truth.
        requestProcessor.onNeighborDiscovered = { nodeId, metric ->
            updateNeighbor(nodeId, metric)
        }

        // Wire up pending tracker callbacks
        pendingTracker.onRetryRreq = { destination, rreq ->
            // Emit RouteRequest event for retry
            eventListener?.onControlMessage(
                RouterControlMessage.RouteRequest(
                    AodvCodec.encodeRreq(rreq),
                    destination,
                    rreq.rreqId
                )
            )
            // Retries are sent through both paths, like the first request, but
            // routeDiscoveryCallback is not called again for a retry.
            @Suppress("DEPRECATION")
            sendRreqCallback?.invoke(rreq)
        }

        // A failed discovery is logged and reported to the listener; no route is changed.
        pendingTracker.onDiscoveryFailed = { destination, reason ->
            MeshLogger.w("AODV: Route discovery failed for $destination: $reason")
            eventListener?.onRouteFailed(destination, reason)
        }
    }

    /**
     * Set callback invoked when route discovery is initiated for a destination.
     *
     * @param callback Called with the destination when discovery starts
     */
    fun setRouteDiscoveryCallback(callback: (destination: String) -> Unit) {
        // Each setter replaces any earlier callback of its kind; only one is held at a time.
        @Suppress("DEPRECATION")
        routeDiscoveryCallback = callback
    }

    /**
     * Set callback for sending RREQ packets.
     * The transport layer should broadcast these to all neighbors.
     *
     * @param callback Called when RREQ should be broadcast
     */
    fun setSendRreqCallback(callback: (RreqPacket) -> Unit) {
        @Suppress("DEPRECATION")
        sendRreqCallback = callback
    }

    /**
     * Set callback for sending RREP packets.
     * The transport layer should unicast these to the previous hop.
     *
     * @param callback Called when RREP should be sent to nextHop
     */
    fun setSendRrepCallback(callback: (RrepPacket, nextHop: String) -> Unit) {
        @Suppress("DEPRECATION")
        sendRrepCallback = callback
    }

    /**
     * Set callback for sending RERR packets.
     * The transport layer should broadcast or unicast based on context.
     *
     * @param callback Called when RERR should be sent
     */
    fun setSendRerrCallback(callback: (RerrPacket) -> Unit) {
        @Suppress("DEPRECATION")
        sendRerrCallback = callback
    }

    /**
     * Only one listener is kept; a later call replaces the previous listener for all router and
     * retry events.
     */
    override fun setEventListener(listener: RouterEventListener) {
        eventListener = listener
    }

    /**
     * Checks run in a fixed order, and the first match wins. A packet whose source and destination
     * are both this device is dropped as a loop, not delivered, because the source check comes
     * first. An expired packet addressed here is dropped too.
     */
    override fun route(packet: Packet): RoutingDecision {
        // Drop expired packets
        if (packet.isExpired) {
            return RoutingDecision.Drop("TTL expired")
        }

        // RREQ/RREP/RERR come from the neighbor named in the packet's source and go no further
        if (packet.type == PacketType.ROUTE_REQUEST || packet.type == PacketType.ROUTE_REPLY || packet.type == PacketType.ROUTE_ERROR) {
            when (packet.type) {
                PacketType.ROUTE_REQUEST -> AodvCodec.decodeRreq(packet.payload)?.let { processRreq(it, packet.source) }
                PacketType.ROUTE_REPLY -> AodvCodec.decodeRrep(packet.payload)?.let { processRrep(it, packet.source) }
                else -> AodvCodec.decodeRerr(packet.payload)?.let { processRerr(it) }
            }
            return RoutingDecision.Drop("Control packet processed")
        }

        // Drop packets from self (loop prevention)
        if (packet.source == deviceId) {
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // Deliver if for local device
        if (packet.destination == deviceId) {
            return RoutingDecision.Deliver
        }

        // Forward broadcast packets once; the transport layer handles actual broadcast
        if (packet.isBroadcast) {
            if (seenBroadcasts.isSeen(packet.id)) return RoutingDecision.Drop("Duplicate packet: already seen ${packet.id}")
            seenBroadcasts.markAsSeen(packet.id)
            // A null next hop means no particular neighbor; the broadcast check comes before the
            // table lookup, so broadcast packets never start discovery.
            return RoutingDecision.Forward(null)
        }

        // Look up route
        val route = routeTable.getRoute(packet.destination)
        if (route != null) {
            // The route is touched only when a packet is actually forwarded over it, not by plain
            // getRoute() lookups.
            routeTable.touchRoute(packet.destination)
            return RoutingDecision.Forward(route.nextHop)
        }

        // No route - initiate discovery and drop the packet
        initiateRouteDiscovery(packet.destination)
        // The router keeps no copy of the dropped packet, so the sender must resubmit it once a
        // route has been learned.
        return RoutingDecision.Drop("No route, discovery initiated")
    }

    /**
     * Initiate route discovery for a destination.
     * Call this when you have a packet but no route.
     *
     * This method:
     * 1. Checks if discovery is already pending for this destination
     * 2. Generates a RREQ packet
     * 3. Tracks it as pending for retry management
     * 4. Emits a RouteRequest event and invokes the callback (for transport layer to broadcast)
     * 5. Invokes routeDiscoveryCallback (for backward compatibility)
     *
     * @param destination Target device ID
     */
    fun initiateRouteDiscovery(destination: String?) {
        // Deduplicates discovery: if three packets for the same destination arrive while its RREQ
        // is pending, only the first one emits an RREQ.
        if (pendingTracker.isPending(destination)) {
            return  // Already discovering
        }

        // The RREQ is generated before it is tracked, so the tracker can store its rreqId with the
        // destination.
        val rreq = requestProcessor.generateRreq(destination)
        pendingTracker.add(destination, rreq.rreqId)

        MeshLogger.d("AODV: Initiating route discovery for $destination (RREQ ID: ${rreq.rreqId})")

        // Emit RouteRequest event
        eventListener?.onControlMessage(
            RouterControlMessage.RouteRequest(
                AodvCodec.encodeRreq(rreq),
                destination,
                rreq.rreqId
            )
        )

        @Suppress("DEPRECATION")
        sendRreqCallback?.invoke(rreq)
        // A null destination still produces and sends an RREQ, but the legacy discovery callback
        // is skipped because it takes a non-null String.
        destination?.let { dest ->
            @Suppress("DEPRECATION")
            routeDiscoveryCallback?.invoke(dest)
        }
    }

    /**
     * Process received RREQ packet.
     *
     * @param rreq The received RREQ
     * @param sender Device that sent us the RREQ
     */
    fun processRreq(rreq: RreqPacket, sender: String?) {
        requestProcessor.processRreq(rreq, sender)
    }

    /**
     * Process received RREP packet.
     *
     * @param rrep The received RREP
     * @param sender Device that sent us the RREP
     */
    fun processRrep(rrep: RrepPacket, sender: String?) {
        // The processor returns a destination only when the RREP completes a discovery. Removing
        // that destination stops further retries; with a null result the pending entry stays and
        // keeps being retried.
        val completedDestination = requestProcessor.processRrep(rrep, sender)

        // Remove from pending if discovery completed, and report the route now known
        completedDestination?.let {
            pendingTracker.remove(it)
            eventListener?.onRouteDiscovered(it, sender, rrep.hopCount + 1)
        }
    }

    /**
     * Process received RERR packet.
     *
     * @param rerr The received RERR
     */
    fun processRerr(rerr: RerrPacket) {
        requestProcessor.processRerr(rerr)
    }

    /**
     * Report a broken link (e.g., delivery failure).
     *
     * @param destination The unreachable node
     */
    fun reportBrokenLink(destination: String?) {
        requestProcessor.reportBrokenLink(destination)
    }

    /**
     * Retry pending RREQs that have timed out.
     * Should be called periodically (e.g., every 1 second).
     *
     * @return List of destinations for which discovery failed (max retries reached)
     * @see PendingRequestTracker.processTimeouts for detailed behavior
     */
    fun retryPendingRreqs(): List<String> {
        // The tracker calls this lambda once per timed-out destination to get a fresh RREQ from
        // the processor, and it sends each one through the onRetryRreq handler wired in init.
        return pendingTracker.processTimeouts { destination ->
            requestProcessor.generateRreq(destination)
        }
    }

    /**
     * Retries timed-out discoveries every half RREQ timeout until [stop].
     */
    override fun start(broadcaster: (Packet) -> Unit) {
        retryExecutor = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate({ runCatching { retryPendingRreqs() } }, rreqTimeoutMs / 2, rreqTimeoutMs / 2, TimeUnit.MILLISECONDS)
        }
    }

    override fun stop() {
        retryExecutor?.shutdown()
        retryExecutor = null
    }

    /**
     * Get route to a destination.
     *
     * @param destination Target device ID
     * @return Route entry or null
     */
    fun getRoute(destination: String?): AodvRoute? = routeTable.getRoute(destination)

    /**
     * Manually invalidate a route.
     *
     * @param destination Target device ID
     */
    fun invalidateRoute(destination: String?) {
        routeTable.removeRoute(destination)
    }

    override fun updateNeighbor(nodeId: String?, metric: Int) {
        // ConcurrentHashMap rejects null keys, so null node IDs are ignored instead of stored.
        if (nodeId == null) return
        neighbors[nodeId] = metric
    }

    /**
     * Besides forgetting the neighbor's metric, this reports every route whose next hop is that
     * neighbor as a broken link, which removes it and sends a RERR, so the other nodes drop their
     * routes too and route() will start discovery for those destinations next time.
     */
    override fun removeNeighbor(nodeId: String?) {
        if (nodeId == null) return
        neighbors.remove(nodeId)

        // Routes through a removed neighbor are no longer usable
        routeTable.getRoutingTable().routes.filter { it.nextHop == nodeId }.forEach { reportBrokenLink(it.destination) }
    }

    /**
     * Built from the AODV route table, so it reflects only routes held there, not the neighbor
     * map.
     */
    override fun getRoutingTable(): RoutingTable = routeTable.getRoutingTable()

    /**
     * Resets routes, pending discoveries, remembered RREQs and neighbors, but keeps the event
     * listener and all callbacks, so the router can be reused without rewiring.
     */
    override fun clear() {
        routeTable.clear()
        pendingTracker.clear()
        requestProcessor.clearSeenRreqs()
        neighbors.clear()
    }

    /**
     * Get statistics.
     */
    fun getRouteCount() = routeTable.getSize()
    /**
     * The count covers destinations still under discovery; entries leave when an RREP completes
     * them or the tracker gives up.
     */
    fun getPendingRreqCount() = pendingTracker.pendingCount
    /**
     * Counts nodes with a recorded metric, whether the transport reported them or the request
     * processor discovered them.
     */
    fun getNeighborCount() = neighbors.size

    /**
     * Get detailed statistics about pending route requests.
     *
     * Provides insights into route discovery health:
     * - [PendingRequestStatistics.totalPending]: number of pending requests
     * - [PendingRequestStatistics.byRetryCount]: distribution of retry attempts
     * - [PendingRequestStatistics.averageWaitTimeMs]: average time waiting for replies
     * - [PendingRequestStatistics.oldestWaitTimeMs]: longest waiting request
     *
     * Useful for monitoring, debugging, and tuning timeout parameters.
     */
    fun getPendingStatistics(): PendingRequestStatistics = pendingTracker.getStatistics()
}
