/*
 * Runs an OLSR-style router for one device: route() drops expired, self-originated and
 * already-seen packets, feeds HELLO and TC control packets into the neighbor, MPR and topology
 * state, and then delivers data, floods it through MPRs or forwards it by unicast. Every change to
 * neighbors or topology ends in recomputeRoutes(), which hands the symmetric neighbors and the
 * topology table to RouteComputer to build a fresh table. start() launches the HELLO and TC
 * generators and the periodic cleanup, and stop() or clear() halts them and wipes all state. One
 * seen-packet tracker serves both outgoing and incoming packets, so echoes of this node's own
 * broadcasts are dropped as duplicates.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.routing.flooding.SeenPacketTracker
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * OLSR (Optimized Link State Routing) implementation of the Router interface.
 * OLSR is a proactive routing protocol that maintains routes to all destinations
 * by periodically exchanging topology information.
 *
 * Key features:
 * - MPR (Multipoint Relay) based forwarding of broadcast data packets
 * - Proactive route computation using Dijkstra's algorithm
 * - Periodic HELLO and TC messages for topology discovery
 */
class OlsrRouter(
    private val deviceId: String?,
    helloInterval: Long = 3000L,
    tcInterval: Long = 5000L,
    neighborHoldTime: Long = 9000L,
    topologyHoldTime: Long = 15000L,
    maxSeenPackets: Int = DEFAULT_MAX_SEEN_PACKETS,
    seenPacketTimeoutMs: Long = DEFAULT_SEEN_PACKET_TIMEOUT_MS,
    willingness: Willingness = Willingness.DEFAULT
) : Router {

    // Core components
    private val neighborManager = NeighborManager(deviceId, neighborHoldTime)
    private val mprSelector = MprSelector()
    private val topologyManager = TopologyManager(topologyHoldTime)
    private val routeComputer = RouteComputer(deviceId ?: "")
    private val helloGenerator = HelloGenerator(deviceId, helloInterval, willingness)
    private val tcGenerator = TcGenerator(deviceId, tcInterval)
    /**
     * Shared by the broadcaster wrapped in start() and by route(): the ids of packets this node
     * sends and receives are recorded here, and performCleanup sweeps expired ones.
     */
    private val seenPacketTracker = SeenPacketTracker(maxSeenPackets, seenPacketTimeoutMs)

    /**
     * Non-null only between start() and stop(); this single-thread scheduler runs performCleanup
     * every CLEANUP_INTERVAL_MS.
     */
    private var cleanupExecutor: ScheduledExecutorService? = null

    /** The broadcaster wrapped in start(); an MPR relays the TCs it receives through it. */
    private var broadcaster: (Packet) -> Unit = {}

    /**
     * Starts the OLSR protocol.
     * Begins HELLO and TC generation and performs periodic cleanup.
     *
     * @param broadcaster Function to broadcast packets to neighbors
     */
    override fun start(broadcaster: (Packet) -> Unit) {
        MeshLogger.i("OLSR: Starting protocol for device $deviceId")

        // Wrap broadcaster to track our own packets
        val wrappedBroadcaster: (Packet) -> Unit = { packet ->
            seenPacketTracker.markAsSeen(packet.id)
            broadcaster(packet)
        }
        this.broadcaster = wrappedBroadcaster

        // Start packet generators
        helloGenerator.start(wrappedBroadcaster, {
            // Suppliers are passed instead of values, so the generator can read the neighbor list
            // and MPR set current at send time, not the ones present at start.
            neighborManager.getOneHopNeighbors()
        }, {
            mprSelector.getMprSet()
        })

        tcGenerator.start(wrappedBroadcaster, {
            // TC messages advertise the nodes that picked this node as their MPR, read through
            // this supplier.
            neighborManager.getMprSelectors()
        })

        // Start cleanup task
        cleanupExecutor = Executors.newSingleThreadScheduledExecutor()
        // The first run comes one full interval after start, at 10 s, and then every 10 s on the
        // executor's own thread, at the same time as route() calls.
        cleanupExecutor?.scheduleAtFixedRate({
            performCleanup()
        }, CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS, TimeUnit.MILLISECONDS)

        MeshLogger.i("OLSR: Protocol started successfully")
    }

    /**
     * Stops the OLSR protocol and cleans up all state.
     */
    override fun stop() {
        MeshLogger.i("OLSR: Stopping protocol")

        // Stop generators
        helloGenerator.stop()
        tcGenerator.stop()

        // Stop cleanup
        cleanupExecutor?.shutdown()
        // A shut-down executor rejects new tasks, so nulling it here lets a later start() create a
        // fresh scheduler.
        cleanupExecutor = null

        // Clear state
        neighborManager.clear()
        mprSelector.clear()
        topologyManager.clear()
        routeComputer.clear()
        seenPacketTracker.clear()

        MeshLogger.i("OLSR: Protocol stopped")
    }

    /**
     * Routes a packet based on current routing table.
     * Handles control packets (HELLO, TC) and data packets differently.
     *
     * @param packet Packet to route
     * @return RoutingDecision indicating how to handle the packet
     */
    override fun route(packet: Packet): RoutingDecision {
        // Drop expired packets
        if (packet.isExpired) {
            // Expiry and loop checks return before markAsSeen, so packets dropped by them are
            // never recorded as seen.
            return RoutingDecision.Drop("TTL expired")
        }

        // Drop if we are the original sender (loop)
        if (packet.source == deviceId) {
            return RoutingDecision.Drop("Loop detected")
        }

        // Check for duplicate packets
        if (seenPacketTracker.isSeen(packet.id)) {
            // A packet is marked only after this check, so the first copy is processed and any
            // later copy with the same id is dropped, control packets included.
            return RoutingDecision.Drop("Duplicate packet")
        }

        // Mark packet as seen
        seenPacketTracker.markAsSeen(packet.id)

        // Process control packets
        if (packet.type != PacketType.DATA) {
            // Control packets are consumed here; TCs are relayed by processTcMessage itself, so the
            // Drop only tells the caller that nothing further is to be sent.
            processControlPacket(packet)
            return RoutingDecision.Drop("Control packet processed")
        }

        // Handle data packets
        if (packet.destination == deviceId) {
            return RoutingDecision.Deliver
        }

        // Broadcast packets - forward if we are an MPR, else only deliver
        if (packet.isBroadcast) {
            // Membership comes from markAsMprSelector in processHelloMessage. A packet does not
            // name the neighbor it came from, so any node that some neighbor chose as MPR
            // re-floods it, which limits flooding to MPRs.
            val isMpr = neighborManager.getMprSelectors().isNotEmpty()
            return if (isMpr) {
                // A null nextHop means the packet is sent to all neighbors instead of one.
                RoutingDecision.Forward(nextHop = null) // Flood to neighbors
            } else {
                RoutingDecision.Deliver
            }
        }

        // Unicast packets - lookup route
        val destination = packet.destination ?: return RoutingDecision.Drop("No destination")
        // Reads the table from the last recompute; for example, a destination two hops away behind
        // neighbor B gives Forward(B).
        val route = routeComputer.getRoute(destination)

        return if (route != null) {
            RoutingDecision.Forward(route.nextHop)
        } else {
            RoutingDecision.Drop("No route to destination")
        }
    }

    /**
     * Updates neighbor information.
     *
     * @param nodeId Neighbor node ID
     * @param metric Link quality metric
     */
    override fun updateNeighbor(nodeId: String?, metric: Int) {
        neighborManager.addNeighbor(nodeId, metric)
        // Routes are rebuilt at once, so the next route() call can already use the new link.
        recomputeRoutes()
        MeshLogger.d("OLSR: Added neighbor $nodeId with metric $metric")
    }

    /**
     * Removes a neighbor from tracking.
     *
     * @param nodeId Neighbor node ID to remove
     */
    override fun removeNeighbor(nodeId: String?) {
        neighborManager.removeNeighbor(nodeId)
        // The rebuild removes routes that ran through this neighbor; destinations reachable only
        // through it then get "No route to destination".
        recomputeRoutes()
        MeshLogger.d("OLSR: Removed neighbor $nodeId")
    }

    /**
     * Gets the current routing table.
     *
     * @return RoutingTable with all known routes
     */
    override fun getRoutingTable(): RoutingTable {
        val routes = routeComputer.getRoutingTable()
        // Each OLSR route becomes a generic RouteEntry; the source map is already a copy, so the
        // returned table does not change on later recomputes.
        val entries = routes.values.map { route ->
            RouteEntry(
                destination = route.destination,
                nextHop = route.nextHop,
                metric = route.hopCount,
                timestamp = route.timestamp
            )
        }
        return RoutingTable(entries)
    }

    /**
     * Clears all routing state.
     */
    override fun clear() {
        // Delegates to stop(), so clearing also halts HELLO/TC generation and cleanup; start()
        // must be called again to resume.
        stop()
        MeshLogger.i("OLSR: Cleared all state")
    }

    /**
     * Sets an event listener for routing events.
     * The listener is not used; the call is only logged.
     *
     * @param listener Event listener
     */
    override fun setEventListener(listener: RouterEventListener) {
        MeshLogger.d("OLSR: Event listener set")
    }

    // ========== Private helper methods ==========

    /**
     * Processes control packets (HELLO, TC).
     */
    private fun processControlPacket(packet: Packet) {
        // Both go out as OGM; HelloGenerator names a HELLO "<source>-hello-<seq>" and TcGenerator a
        // TC "<source>-tc-<seq>". A relayed TC keeps its id and source, so one whose TTL has come
        // down to 1 is still read as a TC.
        if (packet.id?.startsWith("${packet.source}-hello-") == true) {
            // HELLO message - process neighbor discovery
            processHelloMessage(packet)
        } else {
            // TC message - process topology update
            processTcMessage(packet)
        }
    }

    /**
     * Processes HELLO messages for neighbor discovery.
     */
    private fun processHelloMessage(packet: Packet) {
        // A payload that fails to decode is ignored and leaves all state unchanged.
        val hello = OlsrCodec.decodeHello(packet.payload) ?: return

        MeshLogger.d("OLSR: Received HELLO from ${hello.originator} (seq=${hello.seqNum})")

        // Update neighbor information
        neighborManager.updateFromHello(hello, packet.source)

        // Check if we are selected as MPR
        val weAreAdvertised = hello.neighbors.find { it.nodeId == deviceId }
        if (weAreAdvertised != null) {
            // The entry for this node in the sender's HELLO carries whether the sender picked it
            // as MPR, and that flag is passed on for neighborManager to record.
            neighborManager.markAsMprSelector(packet.source, weAreAdvertised.isMpr)
        }

        // Recalculate MPR set
        val oneHopNeighbors = neighborManager.getSymmetricNeighbors()
        val twoHopNeighbors = neighborManager.getTwoHopNeighbors()
        // MPRs are chosen from the symmetric one-hop neighbors against the two-hop set, and they
        // are recalculated after every HELLO because either set may have changed.
        mprSelector.calculateMprSet(oneHopNeighbors, twoHopNeighbors)

        // Recompute routes
        recomputeRoutes()
    }

    /**
     * Processes TC messages for topology updates.
     */
    private fun processTcMessage(packet: Packet) {
        val tc = OlsrCodec.decodeTc(packet.payload) ?: return

        MeshLogger.d("OLSR: Received TC from ${tc.originator} (seq=${tc.seqNum})")

        // Update topology table
        val updated = topologyManager.processTc(tc, packet.source)

        // Recompute routes if topology changed
        if (updated) {
            // When processTc reports no change, the recompute is skipped.
            recomputeRoutes()
        }

        // An MPR floods the TC on, so that it reaches nodes beyond two hops
        if (neighborManager.getMprSelectors().isNotEmpty()) broadcaster(packet.decrementTtl())
    }

    /**
     * Recomputes the routing table based on current topology.
     */
    private fun recomputeRoutes() {
        val oneHopNeighbors = neighborManager.getSymmetricNeighbors()
        val topologyTable = topologyManager.getTopologyTable()
        // Always a full rebuild from the current symmetric neighbors and topology, never an
        // incremental update.
        routeComputer.recompute(oneHopNeighbors, topologyTable)
    }

    /**
     * Performs periodic cleanup of expired data.
     */
    private fun performCleanup() {
        try {
            // All three sweeps run first, so routes are rebuilt at most once per cleanup pass.
            val neighborsRemoved = neighborManager.cleanup()
            val topologyRemoved = topologyManager.cleanup()
            val packetsRemoved = seenPacketTracker.cleanup()

            // Expiring seen packets does not affect routes, so only neighbor or topology removals
            // trigger recomputeRoutes.
            if (neighborsRemoved > 0 || topologyRemoved > 0) {
                MeshLogger.d("OLSR: Cleanup removed $neighborsRemoved neighbors, $topologyRemoved topology entries")
                recomputeRoutes()
            }

            if (packetsRemoved > 0) {
                MeshLogger.d("OLSR: Cleanup removed $packetsRemoved seen packets")
            }
        } catch (e: Exception) {
            // Catching here keeps the periodic task alive, since a ScheduledExecutorService
            // cancels later runs of a task that throws.
            MeshLogger.e("OLSR: Cleanup failed", e)
        }
    }

    companion object {
        const val DEFAULT_MAX_SEEN_PACKETS = 5000
        const val DEFAULT_SEEN_PACKET_TIMEOUT_MS = 30000L
        const val CLEANUP_INTERVAL_MS = 10000L // Run cleanup every 10 seconds
    }
}
