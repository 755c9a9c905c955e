/*
 * Implements Router by handing cluster control packets to the cluster manager and running every
 * other packet through fixed checks in order: expiry, self-origin, local destination, broadcast.
 * It then compares the destination's cluster, resolved through the node mapper, with this node's
 * cluster and hands the packet to ClusterRoutingStrategy. Neighbor
 * changes fan out to the intra-cluster router always and to the inter-cluster router only while
 * this node is a cluster head. Each change is also recorded in a local neighbor map, which backs
 * getRoutingTable, and in the node mapper, which route consults. The public routing callbacks are
 * stored in the strategy object, not here.
 */
package pro.fenmeto.meshed.routing.hierarchical

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import pro.fenmeto.meshed.cluster.ClusterManager
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Hierarchical/Cluster-based router for mesh networks
 *
 * Implements hybrid routing strategy:
 * - Intra-cluster: Flat routing within cluster using intra-cluster router
 * - Inter-cluster: Hierarchical routing via gateways or cluster heads using inter-cluster router
 *
 * Routing decision process:
 * 1. Check if destination is in same cluster
 * 2. If yes (or cluster unknown): route within cluster (intra-cluster)
 * 3. If no: route across clusters via gateway, inter-cluster router or cluster head
 *
 * @property deviceId Local device identifier
 * @property clusterManager Cluster management orchestrator
 * @property intraClusterRouter Router for within-cluster routing
 * @property interClusterRouter Router for inter-cluster routing
 * @property clusterResolver Resolver for node-cluster mappings
 */
class HierarchicalRouter(
    private val deviceId: String?,
    private val clusterManager: ClusterManager,
    private val intraClusterRouter: Router,
    private val interClusterRouter: Router,
    clusterResolver: ClusterResolver = DefaultClusterResolver()
) : Router {

    /** Routing strategy helper */
    private val routingStrategy = ClusterRoutingStrategy(
        deviceId = deviceId,
        clusterManager = clusterManager,
        intraClusterRouter = intraClusterRouter,
        interClusterRouter = interClusterRouter
    )

    /** Node-to-cluster mapper */
    private val nodeMapper = NodeClusterMapper(clusterResolver)

    /** Direct neighbors and their metrics */
    private val neighbors = ConcurrentHashMap<String, Int>()

    /** Hands the cluster manager's outgoing packets out while the router runs */
    private var clusterTrafficJob: Job? = null

    /** Callback for local packet delivery */
    var onLocalDelivery: ((Packet) -> Unit)? = null

    /** Callback for routing events (intra-cluster) */
    var onIntraClusterRoute: ((Packet, String) -> Unit)?
        get() = routingStrategy.onIntraClusterRoute
        set(value) {
            // Setting the callback here replaces the one the strategy invokes, since the strategy
            // holds the only copy.
            routingStrategy.onIntraClusterRoute = value
        }

    /** Callback for routing events (inter-cluster) */
    var onInterClusterRoute: ((Packet, String) -> Unit)?
        get() = routingStrategy.onInterClusterRoute
        set(value) {
            routingStrategy.onInterClusterRoute = value
        }

    init {
        MeshLogger.i("Hierarchical: Initialized router for device $deviceId")
    }

    /**
     * Route packet using hierarchical strategy
     *
     * - Same-cluster routing: Use intra-cluster router
     * - Different cluster: Use inter-cluster routing
     *
     * @param packet Packet to route
     * @return Routing decision
     */
    override fun route(packet: Packet): RoutingDecision {
        // Cluster messages go to the cluster manager and no further
        if (packet.type == PacketType.CONTROL) {
            clusterManager.handleIncomingPacket(packet)
            return RoutingDecision.Drop("Cluster control packet")
        }

        // Check TTL
        if (packet.isExpired) {
            // Expiry is checked first, so an expired packet is dropped even if it is addressed to
            // this device.
            MeshLogger.d("Hierarchical: Dropping expired packet ${packet.id}")
            return RoutingDecision.Drop("TTL expired")
        }

        // Loop prevention: check source
        if (packet.source == deviceId) {
            // Because this check comes before the destination check, a packet whose source and
            // destination are both this device is dropped, not delivered.
            MeshLogger.d("Hierarchical: Dropping packet ${packet.id} from self (loop)")
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // Check if destination is local
        if (packet.destination == deviceId) {
            // The delivery callback runs synchronously before Deliver is returned.
            onLocalDelivery?.invoke(packet)
            MeshLogger.d("Hierarchical: Delivering packet ${packet.id} locally")
            return RoutingDecision.Deliver
        }

        // Check if destination is broadcast
        if (packet.isBroadcast) {
            // Broadcasts are tested only after local delivery, so they produce Forward with a null
            // next hop the first time they come, and Drop for later copies.
            return routingStrategy.routeBroadcast(packet)
        }

        // Determine destination cluster
        val destCluster = nodeMapper.resolveCluster(packet.destination)
        // The local cluster is null while this node belongs to no cluster.
        val localCluster = clusterManager.clusterId.value

        // An unknown destination cluster falls back to intra-cluster routing. For example,
        // destCluster "c2" with localCluster "c1" goes inter-cluster with "c2". If localCluster is
        // null, any known destCluster counts as a different cluster.
        return if (destCluster == localCluster || destCluster == null) {
            // Same cluster (or cluster unknown) - use intra-cluster routing
            routingStrategy.routeIntraCluster(packet)
        } else {
            // Different cluster - use inter-cluster routing
            routingStrategy.routeInterCluster(packet, destCluster)
        }
    }

    /**
     * Update neighbor metric
     *
     * Updates both intra-cluster and inter-cluster routers as appropriate.
     *
     * @param nodeId Neighbor node ID
     * @param metric Link quality metric
     */
    override fun updateNeighbor(nodeId: String?, metric: Int) {
        // A null id returns before any router or map is touched.
        if (nodeId == null) return

        // A repeated update overwrites the previous metric for that neighbor.
        neighbors[nodeId] = metric

        // Update intra-cluster router
        intraClusterRouter.updateNeighbor(nodeId, metric)

        // If we're a cluster head, also update inter-cluster router
        if (clusterManager.isClusterHead.value) {
            // Head status is read at update time; neighbors reported while this node was not a
            // head are not replayed into the inter-cluster router by this class.
            interClusterRouter.updateNeighbor(nodeId, metric)
        }

        // Register node's cluster membership if known
        clusterManager.clusterId.value?.let { clusterId ->
            nodeMapper.registerNode(nodeId, clusterId)
        }

        // Every neighbor is registered under this node's own cluster, which can overwrite a
        // cluster set earlier through registerNodeCluster.
        MeshLogger.d("Hierarchical: Updated neighbor $nodeId (metric=$metric)")
    }

    /**
     * Remove neighbor
     *
     * Removes from all routers (intra, inter, and local neighbor map).
     *
     * @param nodeId Node identifier to remove
     */
    override fun removeNeighbor(nodeId: String?) {
        // Removal always goes to both routers, whether or not this node is currently a cluster
        // head.
        if (nodeId != null) neighbors.remove(nodeId)
        intraClusterRouter.removeNeighbor(nodeId)
        interClusterRouter.removeNeighbor(nodeId)
        nodeMapper.unregisterNode(nodeId)

        MeshLogger.d("Hierarchical: Removed neighbor $nodeId")
    }

    /**
     * Register node cluster membership
     *
     * Used to build the node-to-cluster mapping table.
     *
     * @param nodeId Node identifier
     * @param clusterId Cluster identifier
     */
    fun registerNodeCluster(nodeId: String?, clusterId: String?) {
        // Mappings added here feed the destination-cluster lookup in route.
        nodeMapper.registerNode(nodeId, clusterId)
    }

    /**
     * Get cluster ID for node
     *
     * @param nodeId Node identifier
     * @return Cluster identifier, or null if unknown
     */
    fun getNodeCluster(nodeId: String?): String? {
        // Reads through the same node mapper that route uses.
        return nodeMapper.getNodeCluster(nodeId)
    }

    /**
     * Get routing table
     *
     * Returns direct routes to the known neighbors.
     *
     * @return Neighbor routing table
     */
    override fun getRoutingTable(): RoutingTable {
        // One direct route per neighbor
        val routes = neighbors.map { (nodeId, metric) ->
            RouteEntry(
                destination = nodeId,
                nextHop = nodeId,
                metric = metric
            )
        }

        // Holds only one-hop entries; for example, neighbors {A=3} yield a single entry to A via A
        // with metric 3. Multi-hop routes held by the sub-routers are not included.
        return RoutingTable(routes)
    }

    /**
     * Get intra-cluster routing table
     *
     * @return Routing table for within-cluster routing
     */
    fun getIntraClusterRoutingTable(): RoutingTable {
        // Delegates directly to the intra-cluster router and returns its table.
        return intraClusterRouter.getRoutingTable()
    }

    /**
     * Get inter-cluster routing table
     *
     * @return Routing table for inter-cluster routing
     */
    fun getInterClusterRoutingTable(): RoutingTable {
        // Delegates directly to the inter-cluster router and returns its table.
        return interClusterRouter.getRoutingTable()
    }

    /**
     * Set router event listener
     *
     * Note: Event handling is done via callbacks instead of RouterEventListener
     */
    override fun setEventListener(listener: RouterEventListener) {
        // This implementation uses callbacks instead of RouterEventListener
        // See onLocalDelivery, onIntraClusterRoute, onInterClusterRoute
    }

    /**
     * Starts the cluster manager, which joins or forms a cluster after its formation delay; the
     * packets it sends go out through the broadcaster.
     */
    override fun start(broadcaster: (Packet) -> Unit) {
        clusterTrafficJob = CoroutineScope(Dispatchers.Default).launch { clusterManager.outgoingPackets.collect(broadcaster) }
        clusterManager.start()
        clusterManager.initiateClusterFormation()
    }

    /**
     * Stops the cluster manager and its outgoing traffic.
     */
    override fun stop() {
        clusterTrafficJob?.cancel()
        clusterManager.stop()
    }

    /**
     * Clear all routing data
     */
    override fun clear() {
        // Routing callbacks are not cleared and stay set after this call.
        neighbors.clear()
        nodeMapper.clear()
        intraClusterRouter.clear()
        interClusterRouter.clear()
        MeshLogger.i("Hierarchical: Cleared all state")
    }

    /**
     * Get intra-cluster routes count
     *
     * @return Number of routes in intra-cluster router
     */
    fun getIntraClusterRouteCount(): Int {
        // Counts the entries of a freshly requested intra-cluster table.
        return intraClusterRouter.getRoutingTable().routes.size
    }

    /**
     * Get inter-cluster routes count
     *
     * @return Number of routes in inter-cluster router
     */
    fun getInterClusterRouteCount(): Int {
        // Counts the entries of a freshly requested inter-cluster table.
        return interClusterRouter.getRoutingTable().routes.size
    }

    /**
     * Get known gateway nodes
     *
     * @return List of gateway node IDs
     */
    fun getGatewayNodes(): List<String> {
        // Gateways come straight from the cluster manager; this router keeps no gateway state.
        return clusterManager.getGatewayNodes()
    }

    /**
     * Get mapping statistics
     *
     * @return Statistics about node-cluster mappings
     */
    fun getMappingStats(): MappingStats {
        // Computed by the node mapper over the registrations made through this router.
        return nodeMapper.getStats()
    }
}
