/*
 * Routes mesh packets with a BATMAN IV style router that learns routes from received OGMs instead
 * of asking for them. The components built below share state: OgmProcessor writes into the same
 * route table, sequence manager and quality tracker that route() and the statistics getters read.
 * startOgmBroadcasts connects one outgoing callback to both periodic OGM sending and the
 * rebroadcasting of received OGMs, and stopOgmBroadcasts halts only the periodic sending. route()
 * applies checks in a fixed order: TTL, OGM, self-origin, duplicate, local delivery, broadcast,
 * then a route table lookup.
 */
package pro.fenmeto.meshed.routing.batmaniv

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.routing.flooding.SeenPacketTracker
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * BATMAN IV routing implementation.
 *
 * BATMAN IV (Better Approach To Mobile Adhoc Networking) is a proactive mesh routing protocol.
 * Routes are discovered through periodic OriGinator Messages (OGMs) rather than
 * on-demand Route Requests (RREQ).
 *
 * ## BATMAN IV Protocol Overview
 *
 * **OGM (OriGinator Message)**:
 * - Periodic broadcast: [ORIGINATOR | SEQ_NUM | TQ]
 * - Sequence numbers are tracked per originator
 *
 * **Transmission Quality (TQ)**:
 * - Link quality value carried in OGMs (0-255)
 *
 * **Routing Decision**:
 * - Unicast packets are forwarded to the next hop from the route table
 *
 * ## Architecture
 *
 * Delegates to specialized components:
 * - [OgmBroadcaster] - OGM generation and broadcasting
 * - [OgmProcessor] - OGM reception and rebroadcasting
 * - [BatmanRouteTable] - Route selection and management
 * - [NeighborQualityTracker] - Neighbor quality windows
 * - [SequenceManager] - Per-originator sequence tracking
 * - [SeenPacketTracker] - Duplicate packet detection
 *
 * @param deviceId Local device identifier (used as OGM originator)
 * @param ogmInterval Interval between OGM broadcasts in milliseconds (default: 1000ms = 1 second)
 * @param maxSeenPackets Maximum tracked packet IDs (default: 10000)
 * @param maxRoutes Maximum route table size (default: 1000)
 * @param maxNeighborWindows Maximum neighbor quality windows (default: 500)
 * @param routeTimeoutMs Route expiry timeout in ms (default: 10000ms = 10 seconds)
 * @param seenPacketTimeoutMs Seen packet expiry in ms (default: 5 minutes)
 */
class BatmanIVRouter(
    private val deviceId: String?,
    ogmInterval: Long = 1000L,
    maxSeenPackets: Int = 10000,
    maxRoutes: Int = 1000,
    maxNeighborWindows: Int = 500,
    routeTimeoutMs: Long = 10000L,
    seenPacketTimeoutMs: Long = 300000L
) : Router {

    // Delegate to specialized components
    private val ogmBroadcaster = OgmBroadcaster(deviceId, ogmInterval)
    /**
     * Entries in this table are built only from processed OGMs, so unicast routing finds nothing
     * until OGMs have arrived through processOgm.
     */
    private val routeTable = BatmanRouteTable(maxRoutes, routeTimeoutMs)
    private val sequenceManager = SequenceManager()
    private val qualityTracker = NeighborQualityTracker(maxNeighborWindows)
    private val seenPacketTracker = SeenPacketTracker(maxSeenPackets, seenPacketTimeoutMs)
    /**
     * The processor gets the same table, sequence and quality instances as this router, so its
     * updates show up directly in route() and the getters.
     */
    private val ogmProcessor = OgmProcessor(deviceId, routeTable, sequenceManager, qualityTracker)

    /**
     * This installs a callback that discards rebroadcasts, so OGMs processed before
     * startOgmBroadcasts are not sent on.
     */
    init {
        // No-op rebroadcast callback until broadcasts are started
        ogmProcessor.onRebroadcast = { _ ->
        }
    }

    /**
     * Start periodic OGM broadcasts.
     *
     * @param broadcaster Function to broadcast OGM packets
     */
    fun startOgmBroadcasts(broadcaster: (Packet) -> Unit) {
        // OGMs from the broadcaster and rebroadcasts from the processor both go through the
        // caller's function, so one transport serves both.
        ogmBroadcaster.start { packet ->
            broadcaster(packet)
        }

        // Also set up rebroadcast handler
        ogmProcessor.onRebroadcast = broadcaster
    }

    /**
     * Stop periodic OGM broadcasts.
     */
    fun stopOgmBroadcasts() {
        // Only periodic sending stops; the processor keeps the rebroadcast callback set by
        // startOgmBroadcasts.
        ogmBroadcaster.stop()
    }

    override fun start(broadcaster: (Packet) -> Unit) = startOgmBroadcasts(broadcaster)

    override fun stop() = stopOgmBroadcasts()

    /**
     * Generate current OGM payload.
     * Useful for manual OGM broadcasting or testing.
     *
     * @return OGM payload bytes
     */
    fun generateOgm(): ByteArray {
        // Only the payload is returned; the packet's other fields are dropped.
        val ogmPacket = ogmBroadcaster.generateOgm()
        return ogmPacket.payload
    }

    /**
     * Process received OGM.
     *
     * @param packet OGM packet
     * @param sender Sender node ID
     */
    fun processOgm(packet: Packet, sender: String?) {
        // Route, sequence and quality updates happen inside the processor, and may trigger the
        // rebroadcast callback.
        ogmProcessor.processOgm(packet, sender)
    }

    /**
     * The self-origin check runs before marking, so a router's own packets are never recorded as
     * seen. Marking happens before the local-delivery check, so a second copy of a packet already
     * delivered here is dropped as a duplicate.
     */
    override fun route(packet: Packet): RoutingDecision {
        // 1. Check TTL
        if (packet.isExpired) {
            return RoutingDecision.Drop("TTL expired")
        }

        // OGMs are processed with their source as the sending neighbor and go no further
        if (packet.type == PacketType.OGM) {
            processOgm(packet, packet.source)
            return RoutingDecision.Drop("OGM processed")
        }

        // 2. Check if packet is from us (loop detection)
        if (packet.source == deviceId) {
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // 3. Check for duplicate
        if (seenPacketTracker.isSeen(packet.id)) {
            return RoutingDecision.Drop("Duplicate packet: ${packet.id}")
        }

        // Mark as seen
        seenPacketTracker.markAsSeen(packet.id)

        // 4. If packet is for us, deliver locally
        if (packet.destination == deviceId) {
            // A destination equal to this device wins even if the packet is also flagged as
            // broadcast.
            return RoutingDecision.Deliver
        }

        // 5. Broadcast packet - forward to all neighbors
        if (packet.isBroadcast) {
            // A null next hop marks a forward to all neighbors, not to one chosen peer.
            return RoutingDecision.Forward(null)
        }

        // 6. Unicast packet - use route table
        val route = routeTable.getRoute(packet.destination)
        // A missing destination in the table and a destination the table no longer returns both
        // end up here as a drop.
        if (route == null) {
            MeshLogger.w("BATMAN IV: No valid route to ${packet.destination}, dropping packet")
            return RoutingDecision.Drop("No route to destination")
        }

        MeshLogger.d("BATMAN IV: Routing packet to ${packet.destination} via ${route.nextHop} (TQ=${route.tq})")
        // The next hop comes from the OGM-derived table and not from updateNeighbor metrics.
        return RoutingDecision.Forward(route.nextHop)
    }

    /**
     * The listener is discarded, so callers receive no router events.
     */
    override fun setEventListener(listener: RouterEventListener) {
        // Events are not reported by this router
    }

    /**
     * The metric is logged and then ignored, so link-layer metrics never change route choice.
     */
    override fun updateNeighbor(nodeId: String?, metric: Int) {
        MeshLogger.d("BATMAN IV: Neighbor $nodeId updated (metric=$metric)")
        // Only logged; routes are built from OGMs
    }

    /**
     * Removing routes by next hop drops every destination reached through this neighbor, not only
     * the neighbor's own entry.
     */
    override fun removeNeighbor(nodeId: String?) {
        qualityTracker.removeNeighbor(nodeId)
        routeTable.removeRoutesByNextHop(nodeId)
        MeshLogger.i("BATMAN IV: Removed neighbor $nodeId and associated routes")
    }

    /**
     * Reading the table prunes stale quality windows as a side effect, so getNeighborWindowCount
     * can be lower after this call.
     */
    override fun getRoutingTable(): RoutingTable {
        // Cleanup of stale windows
        qualityTracker.cleanupStaleWindows()
        return routeTable.getRoutingTable()
    }

    /**
     * Every component resets, including the local OGM sequence. This does not stop a running
     * broadcaster.
     */
    override fun clear() {
        routeTable.clear()
        sequenceManager.clear()
        qualityTracker.clear()
        seenPacketTracker.clear()
        ogmBroadcaster.resetSequence()
        MeshLogger.i("BATMAN IV: Routing state cleared")
    }

    /**
     * Get count of currently tracked seen packets.
     */
    fun getSeenPacketCount(): Int = seenPacketTracker.getSeenPacketCount()

    /**
     * Get current route count.
     */
    fun getRouteCount(): Int = routeTable.getSize()

    /**
     * Get neighbor window count.
     */
    fun getNeighborWindowCount(): Int = qualityTracker.getWindowCount()

    /**
     * Get originator count.
     */
    fun getOriginatorCount(): Int = sequenceManager.getOriginatorCount()

    /**
     * Get neighbor quality statistics.
     */
    fun getNeighborQualityStatistics(): NeighborQualityStatistics = qualityTracker.getStatistics()

    /**
     * Get current OGM sequence number.
     */
    fun getCurrentOgmSequence(): Int = ogmBroadcaster.getCurrentSequence()

    /**
     * Check if OGM broadcasting is active.
     */
    fun isOgmBroadcasting(): Boolean = ogmBroadcaster.isActive()
}
