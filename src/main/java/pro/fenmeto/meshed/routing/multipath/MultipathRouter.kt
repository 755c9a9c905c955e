/*
 * Routes packets across several stored paths per destination by combining four parts: a path
 * store, a quality tracker that scores paths, a load balancer that chooses among them, and a
 * disjoint analyzer. route() filters packets by TTL, origin and destination, then lets the
 * balancer pick from the store's paths using the tracker's scores and metrics. Adding, removing
 * and reporting on a path updates every part keyed by the same destination and next-hop pair.
 */
package pro.fenmeto.meshed.routing.multipath

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.routing.flooding.SeenPacketTracker
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * pathTimeoutMs is shared by the path store and the quality tracker, while maxPaths only caps how
 * many paths findDisjointPaths returns.
 */
class MultipathRouter(
    private val deviceId: String?,
    maxPathsPerDestination: Int = 5,
    pathTimeoutMs: Long = 60000,
    maxPaths: Int = 3,
    loadBalanceStrategy: LoadBalanceStrategy = LoadBalanceStrategy.BEST_PATH
) : Router {

    private val pathStore =
        PathStore(deviceId, maxPathsPerDestination, pathTimeoutMs)
    private val qualityTracker = PathQualityTracker(pathTimeoutMs)
    private val loadBalancer = LoadBalancer(loadBalanceStrategy)
    private val disjointAnalyzer = PathDisjointAnalyzer(maxPaths)

    private val neighbors = ConcurrentHashMap<String, Int>()

    // Packets already sent on to every neighbor, so each is delivered and relayed once
    private val seenPackets = SeenPacketTracker()

    /**
     * Called with the destination id when route() finds no stored path for it (the packet then
     * goes on to every neighbor).
     */
    var onRouteDiscovery: ((String) -> Unit)? = null

    var loadBalanceStrategy: LoadBalanceStrategy
        get() = loadBalancer.strategy
        set(value) {
            loadBalancer.strategy = value
        }

    /**
     * The checks run in a fixed order: an expired packet is dropped first, and local delivery is
     * checked before broadcast. Broadcasts are forwarded once with a null next hop before any
     * path lookup, so they never trigger discovery.
     */
    override fun route(packet: Packet): RoutingDecision {
        if (packet.isExpired) {
            return RoutingDecision.Drop("TTL expired")
        }

        if (packet.source == deviceId) {
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        if (packet.destination == deviceId) {
            return RoutingDecision.Deliver
        }

        if (packet.isBroadcast) {
            return forwardToAll(packet)
        }

        // Cleanup runs before the lookup, so the paths read below come from the store after its
        // pruning pass.
        pathStore.cleanup()

        val destination = packet.destination ?: return RoutingDecision.Drop("No destination")
        val availablePaths = pathStore.getPaths(destination)

        // With no path the packet goes on to every neighbor, as the sender does when its router
        // has none; the discovery callback fires too.
        if (availablePaths.isEmpty()) {
            onRouteDiscovery?.invoke(destination)
            MeshLogger.d("Multipath: No path to $destination, sending to every neighbor")
            return forwardToAll(packet)
        }

        // The scorer and metrics lambdas let the balancer rank paths by tracker data without
        // holding the tracker.
        val selectedPath = loadBalancer.selectPath(
            availablePaths,
            { qualityTracker.calculateScore(it) },
            { qualityTracker.getMetrics(it.destination, it.nextHop) }
        )

        return RoutingDecision.Forward(selectedPath.nextHop)
    }

    /** Sends a packet on to every neighbor the first time it comes, and drops its later copies. */
    private fun forwardToAll(packet: Packet): RoutingDecision {
        if (seenPackets.isSeen(packet.id)) return RoutingDecision.Drop("Duplicate packet: already seen ${packet.id}")
        seenPackets.markAsSeen(packet.id)
        return RoutingDecision.Forward(null)
    }

    /**
     * The tracker's scorer is handed to the store, and a metrics record is then created for the
     * pair if none exists, so later quality reports have one to update.
     */
    fun addPath(destination: String?, nextHop: String?, hopCount: Int, pathId: String? = null) {
        pathStore.addPath(destination, nextHop, hopCount, pathId) {
            qualityTracker.calculateScore(it)
        }
        qualityTracker.getOrCreateMetrics(destination, nextHop)
    }

    fun removePath(destination: String?, nextHop: String?) {
        pathStore.removePath(destination, nextHop)
        qualityTracker.removeMetrics(destination, nextHop)
    }

    fun getPaths(destination: String?): List<PathInfo> {
        return pathStore.getPaths(destination)
    }

    fun updatePathQuality(
        destination: String?,
        nextHop: String?,
        latencyMs: Long,
        success: Boolean,
        bytesSent: Long = 0,
        bytesReceived: Long = 0
    ) {
        // Each quality report also lowers the balancer's load count for the same destination and
        // next-hop pair.
        qualityTracker.updateQuality(destination, nextHop, latencyMs, success, bytesSent, bytesReceived)
        loadBalancer.decreaseLoad(destination, nextHop)
    }

    fun getPathQuality(destination: String?, nextHop: String?): PathQualityMetrics? {
        return qualityTracker.getMetrics(destination, nextHop)
    }

    fun findDisjointPaths(destination: String?): List<PathInfo> {
        val allPaths = pathStore.getPaths(destination)
        return disjointAnalyzer.findDisjointPaths(allPaths) { path ->
            qualityTracker.calculateScore(path)
        }
    }

    fun getPathAggregation(destination: String?): PathAggregation? {
        val paths = pathStore.getPaths(destination)
        return qualityTracker.getAggregation(destination, paths)
    }

    fun getPathLoad(destination: String?, nextHop: String?): Int {
        return loadBalancer.getLoad(destination, nextHop)
    }

    fun resetLoadCounters() {
        loadBalancer.resetLoadCounters()
    }

    override fun updateNeighbor(nodeId: String?, metric: Int) {
        if (nodeId == null) return
        neighbors[nodeId] = metric
        addPath(nodeId, nodeId, 1)
    }

    override fun removeNeighbor(nodeId: String?) {
        // ConcurrentHashMap rejects null keys
        if (nodeId != null) {
            neighbors.remove(nodeId)
        }
        // Path and metric removal still run with a null id; only the neighbor map skips it.
        pathStore.removePathsVia(nodeId)
        qualityTracker.removeMetricsVia(nodeId)
    }

    override fun getRoutingTable(): RoutingTable {
        pathStore.cleanup()

        // Flattens the per-destination lists into one route entry per path, so a destination with
        // three paths yields three entries.
        val routes = pathStore.getAllPaths().flatMap { (_, paths) ->
            paths.map { path ->
                RouteEntry(
                    path.destination,
                    path.nextHop,
                    path.hopCount,
                    path.timestamp
                )
            }
        }

        return RoutingTable(routes)
    }

    /**
     * All four parts are reset together, so no metrics, load counts or neighbors outlive the
     * paths.
     */
    override fun clear() {
        pathStore.clear()
        qualityTracker.clear()
        loadBalancer.clear()
        neighbors.clear()
    }

    fun getPathCount(): Int = pathStore.getPathCount()
    fun getDestinationCount(): Int = pathStore.getDestinationCount()
    fun getNeighborCount(): Int = neighbors.size

    override fun setEventListener(listener: RouterEventListener) {}
}
