/*
 * Routes mesh packets by giving each a traffic class and choosing a forwarding path that suits
 * that class. It also keeps a priority queue that callers fill and drain separately from routing.
 * route classifies the packet, runs routeWithQos's ordered checks (expiry, self-origin, local
 * delivery, broadcast, then path selection) and maps the outcome onto the generic RoutingDecision.
 * Path state lives in the selector, which addPath, updateNeighbor (a one-hop path to a neighbor
 * that has none), updatePathMetrics and removeNeighbor change.
 * The callback and classifier setters push their values into the helpers, so those values must be
 * set through the router.
 */
package pro.fenmeto.meshed.routing.qos

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.routing.flooding.SeenPacketTracker
import pro.fenmeto.meshed.utils.MeshLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Quality of Service router that combines traffic classification,
 * priority queuing, and QoS-aware path selection.
 *
 * Paths are selected based on the QoS requirements of the packet's traffic class.
 */
class QosRouter(
    private val deviceId: String?,
    maxQueueSize: Int = DEFAULT_MAX_QUEUE_SIZE,
    maxPathsPerDestination: Int = DEFAULT_MAX_PATHS_PER_DESTINATION,
    pathTimeoutMs: Long = DEFAULT_PATH_TIMEOUT_MS
) : Router {
    /**
     * The router creates and owns these three helpers; the queue is bounded by maxQueueSize, and
     * the selector gets deviceId, the per-destination path limit and the path timeout.
     */
    private val trafficClassifier = TrafficClassifier()
    private val priorityQueue = QosPriorityQueue(maxQueueSize)
    private val pathSelector = QosPathSelector(deviceId, maxPathsPerDestination, pathTimeoutMs)

    // Simple neighbor tracking (nodeId → metric)
    private val neighbors = ConcurrentHashMap<String, Int>()

    // Packets already sent on to every neighbor, so each is delivered and relayed once
    private val seenPackets = SeenPacketTracker()

    /**
     * Callback invoked when a new route is needed
     */
    var onRouteDiscovery: ((destination: String) -> Unit)? = null

    /**
     * Callback invoked when a packet should be dropped
     */
    var onPacketDropped: ((packet: Packet, reason: String) -> Unit)? = null
        set(value) {
            // The callback is stored here and also given to the queue, so drops reported by the
            // queue and by routeWithQos reach the same handler; assigning null detaches both.
            field = value
            priorityQueue.onPacketDropped = value
        }

    /**
     * Custom packet classifier for traffic prioritization
     */
    var customClassifier: ((Packet) -> TrafficClass)? = null
        set(value) {
            // The value is mirrored into the classifier so route, classifyTraffic and
            // enqueuePacket all use it; because its return type is non-null, a set custom
            // classifier always decides and the payload-size fallback never runs.
            field = value
            trafficClassifier.customClassifier = value
        }

    init {
        MeshLogger.i("QoS: Initialized router for device $deviceId")
    }

    /**
     * Classifies with the current classifier, runs routeWithQos and translates its QosDecision; a
     * DROP with no reason becomes "Unknown", so Drop always carries text.
     */
    override fun route(packet: Packet): RoutingDecision {
        // Classify the packet
        val trafficClass = trafficClassifier.classify(packet)

        // Use QoS-aware routing (primary)
        val qosResult = routeWithQos(packet, trafficClass)

        return when (qosResult.decision) {
            QosDecision.DELIVER -> {
                MeshLogger.d("QoS: Delivering packet ${packet.id}")
                RoutingDecision.Deliver
            }
            QosDecision.FORWARD -> {
                MeshLogger.d("QoS: Forwarding packet ${packet.id} via ${qosResult.nextHop}")
                RoutingDecision.Forward(qosResult.nextHop)
            }
            QosDecision.DROP -> {
                MeshLogger.d("QoS: Dropping packet ${packet.id}: ${qosResult.reason}")
                RoutingDecision.Drop(qosResult.reason ?: "Unknown")
            }
        }
    }

    /**
     * Route a packet with explicit QoS traffic class
     */
    fun routeWithQos(packet: Packet, trafficClass: TrafficClass): QosRoutingResult {
        // Drop expired packets
        if (packet.isExpired) {
            // Expiry is checked first, so an expired packet is dropped even when it is addressed
            // to this device.
            onPacketDropped?.invoke(packet, "TTL expired")
            return QosRoutingResult(
                decision = QosDecision.DROP,
                reason = "TTL expired"
            )
        }

        // Loop detection
        if (packet.source == deviceId) {
            // This check comes before the delivery test: a packet whose source is this device is
            // dropped even if its destination is also this device.
            onPacketDropped?.invoke(packet, "Loop detected")
            return QosRoutingResult(
                decision = QosDecision.DROP,
                reason = "Loop detected: packet from self"
            )
        }

        // Check if packet is for this device
        if (packet.destination == deviceId) {
            return QosRoutingResult(decision = QosDecision.DELIVER)
        }

        // Handle broadcast
        if (packet.isBroadcast) {
            // Broadcasts skip path selection and return FORWARD (once) with no nextHop and no
            // selectedPath, so route passes a null next hop to Forward.
            return forwardToAll(packet)
        }

        // Clean up expired paths
        pathSelector.cleanupExpiredPaths()

        // Find the best path based on QoS requirements
        val destination = packet.destination ?: return QosRoutingResult(
            decision = QosDecision.DROP,
            reason = "No destination"
        )

        // Expired-path cleanup runs just before this lookup on every unicast call; a null
        // destination has already returned DROP above without invoking onPacketDropped.
        val selectedPath = pathSelector.selectBestPath(destination, trafficClass)

        if (selectedPath == null) {
            // No suitable path found
            onRouteDiscovery?.invoke(destination)
            // Discovery is requested whenever no path is chosen. A destination with no known paths
            // gets the packet through every neighbor, as the sender does when its router has none;
            // one whose paths all fail the traffic class's requirements drops it.
            if (pathSelector.getPaths(destination).isEmpty()) return forwardToAll(packet)
            val reason = "No path meets QoS requirements for ${trafficClass.name}"
            onPacketDropped?.invoke(packet, reason)
            return QosRoutingResult(
                decision = QosDecision.DROP,
                reason = reason
            )
        }

        // nextHop is copied from the chosen path so callers of route need only the hop, while
        // selectedPath keeps the full path record for direct callers of routeWithQos.
        return QosRoutingResult(
            decision = QosDecision.FORWARD,
            nextHop = selectedPath.nextHop,
            selectedPath = selectedPath
        )
    }

    /** Sends a packet on to every neighbor the first time it comes, and drops its later copies. */
    private fun forwardToAll(packet: Packet): QosRoutingResult {
        if (seenPackets.isSeen(packet.id)) {
            return QosRoutingResult(decision = QosDecision.DROP, reason = "Duplicate packet: already seen ${packet.id}")
        }
        seenPackets.markAsSeen(packet.id)
        return QosRoutingResult(decision = QosDecision.FORWARD)
    }

    /**
     * Classify traffic class for a packet
     */
    fun classifyTraffic(packet: Packet): TrafficClass {
        return trafficClassifier.classify(packet)
    }

    /**
     * Enqueue a packet for QoS processing
     */
    fun enqueuePacket(packet: Packet, trafficClass: TrafficClass? = null): Boolean {
        // An explicit class wins; otherwise the packet is classified the same way route classifies
        // it.
        val actualClass = trafficClass ?: trafficClassifier.classify(packet)
        return priorityQueue.enqueue(packet, actualClass)
    }

    /**
     * Dequeue the next packet based on priority
     */
    fun dequeuePacket(): QosPacketInfo? {
        // The nullable result comes straight from the queue; which class is served first is
        // decided by QosPriorityQueue.
        return priorityQueue.dequeue()
    }

    /**
     * Add a path for a destination
     */
    fun addPath(
        destination: String?,
        nextHop: String?,
        hopCount: Int,
        bandwidth: Int = 1000,
        latencyMs: Long = 100L,
        jitterMs: Long = 10L,
        packetLossRate: Double = 0.01,
        pathId: String? = null
    ) {
        // The defaults (1000 bandwidth, 100 ms latency, 10 ms jitter, 1% loss) apply when a caller
        // knows only the hop count, and they are passed to the selector unchanged.
        pathSelector.addPath(
            destination = destination,
            nextHop = nextHop,
            hopCount = hopCount,
            bandwidth = bandwidth,
            latencyMs = latencyMs,
            jitterMs = jitterMs,
            packetLossRate = packetLossRate,
            pathId = pathId
        )
    }

    /**
     * Remove a specific path
     */
    fun removePath(destination: String?, nextHop: String?) {
        pathSelector.removePath(destination, nextHop)
    }

    /**
     * Get all paths for a destination
     */
    fun getPaths(destination: String?): List<QosPathInfo> {
        return pathSelector.getPaths(destination)
    }

    /**
     * Update QoS metrics for a path
     */
    fun updatePathMetrics(
        destination: String?,
        nextHop: String?,
        latencyMs: Long? = null,
        bandwidth: Int? = null,
        jitterMs: Long? = null,
        packetLossRate: Double? = null
    ) {
        pathSelector.updateMetrics(
            destination = destination,
            nextHop = nextHop,
            latencyMs = latencyMs,
            bandwidth = bandwidth,
            jitterMs = jitterMs,
            packetLossRate = packetLossRate
        )
    }

    override fun updateNeighbor(nodeId: String?, metric: Int) {
        // A null id is ignored; a repeated id overwrites the earlier metric.
        if (nodeId == null) return
        neighbors[nodeId] = metric
        if (getPaths(nodeId).none { it.nextHop == nodeId }) addPath(nodeId, nodeId, 1)
        MeshLogger.d("QoS: Updated neighbor $nodeId (metric=$metric)")
    }

    override fun removeNeighbor(nodeId: String?) {
        // Besides forgetting the neighbor, this drops every selector path that uses the node as
        // next hop, so those routes go with it. A null id is ignored.
        if (nodeId == null) return
        neighbors.remove(nodeId)
        // Also remove all paths through this neighbor
        pathSelector.removePathsByNextHop(nodeId)
        MeshLogger.d("QoS: Removed neighbor $nodeId")
    }

    /**
     * Get queue statistics
     */
    fun getQueueStats(): Map<TrafficClass, QueueStats> {
        return priorityQueue.getStats()
    }

    /**
     * Get routing table
     */
    override fun getRoutingTable(): RoutingTable {
        return pathSelector.getRoutingTable()
    }

    override fun clear() {
        // Resets paths, queued packets and neighbors, but the callbacks and the custom classifier
        // stay attached.
        pathSelector.clear()
        priorityQueue.clear()
        neighbors.clear()
        MeshLogger.i("QoS: Cleared all state")
    }

    /**
     * The listener is discarded; route events come out only through onRouteDiscovery and
     * onPacketDropped.
     */
    override fun setEventListener(listener: RouterEventListener) {
        // QosRouter uses direct callbacks instead of an event listener
    }

    /**
     * Get number of paths
     */
    fun getPathCount(): Int {
        return pathSelector.getPathCount()
    }

    /**
     * Get number of destinations
     */
    fun getDestinationCount(): Int {
        return pathSelector.getDestinationCount()
    }

    /**
     * Get total packets in queue across all priorities
     */
    fun getTotalQueuedPackets(): Int {
        return priorityQueue.getTotalSize()
    }

    /**
     * Constructor defaults: a queue of 1000 packets, up to 5 paths per destination, and a path
     * timeout of 60_000 ms, that is 60 seconds.
     */
    companion object {
        const val DEFAULT_MAX_QUEUE_SIZE = 1000
        const val DEFAULT_MAX_PATHS_PER_DESTINATION = 5
        const val DEFAULT_PATH_TIMEOUT_MS = 60_000L
    }
}
