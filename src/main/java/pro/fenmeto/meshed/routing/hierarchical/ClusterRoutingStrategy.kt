/*
 * Picks the next hop for a packet in one of three ways: within the local cluster, across clusters,
 * or as a broadcast. It keeps no routing state of its own. Topology comes from the cluster
 * manager, and path finding is handed to the two injected routers. The callbacks fire only when
 * the result is a Forward decision; Drop and other decisions from the routers are returned without
 * notifying anyone.
 */
package pro.fenmeto.meshed.routing.hierarchical

import pro.fenmeto.meshed.cluster.ClusterInfo
import pro.fenmeto.meshed.cluster.ClusterManager
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Routing strategy for cluster-based mesh networks
 *
 * Performs intra-cluster, inter-cluster and broadcast routing.
 *
 * @property deviceId Local device identifier
 * @property clusterManager Reference to cluster manager for topology information
 * @property intraClusterRouter Router for intra-cluster routing
 * @property interClusterRouter Router for inter-cluster routing
 */
class ClusterRoutingStrategy(
    private val deviceId: String?,
    private val clusterManager: ClusterManager,
    private val intraClusterRouter: Router,
    private val interClusterRouter: Router
) {
    /** Callback invoked when packet is routed intra-cluster */
    var onIntraClusterRoute: ((Packet, String) -> Unit)? = null

    /** Callback invoked when packet is routed inter-cluster */
    var onInterClusterRoute: ((Packet, String) -> Unit)? = null

    /**
     * Route packet within same cluster
     *
     * Uses intra-cluster router to find next hop within the cluster.
     *
     * @param packet Packet to route
     * @return Routing decision
     */
    fun routeIntraCluster(packet: Packet): RoutingDecision {
        MeshLogger.d("Hierarchical: Routing intra-cluster (dest=${packet.destination})")

        // The intra-cluster router's decision is passed back unchanged, whatever its type.
        val decision = intraClusterRouter.route(packet)

        if (decision is RoutingDecision.Forward) {
            // A null next hop means broadcast; the callback is given the literal "broadcast" in
            // its place, while the returned decision still carries null.
            val nextHop = decision.nextHop ?: "broadcast"
            onIntraClusterRoute?.invoke(packet, nextHop)
            MeshLogger.d("Hierarchical: Intra-cluster forward to $nextHop")
        }

        return decision
    }

    /**
     * Route packet across clusters
     *
     * Forwards to cluster gateway (if available) or uses inter-cluster router
     * for cluster head routing.
     *
     * @param packet Packet to route
     * @param targetClusterId Destination cluster identifier
     * @return Routing decision
     */
    fun routeInterCluster(packet: Packet, targetClusterId: String?): RoutingDecision {
        MeshLogger.d("Hierarchical: Routing inter-cluster (dest=${packet.destination}, cluster=$targetClusterId)")

        // First, try direct routing via known gateway
        val gateway = clusterManager.routeToCluster(targetClusterId, packet)

        // A gateway reported by the cluster manager always wins, even on a cluster head; the
        // inter-cluster router is not consulted in that case.
        if (gateway != null) {
            onInterClusterRoute?.invoke(packet, gateway)
            MeshLogger.d("Hierarchical: Inter-cluster via gateway $gateway")
            return RoutingDecision.Forward(gateway)
        }

        // If this node is a cluster head, try inter-cluster head routing
        if (clusterManager.isClusterHead.value) {
            // Only a cluster head asks the inter-cluster router, and its decision, including any
            // Drop, is returned as is.
            val decision = interClusterRouter.route(packet)
            if (decision is RoutingDecision.Forward) {
                val nextHop = decision.nextHop ?: "broadcast"
                onInterClusterRoute?.invoke(packet, nextHop)
                MeshLogger.d("Hierarchical: Inter-cluster via router to $nextHop")
            }
            return decision
        }

        // Otherwise, forward to our cluster head for relay
        val head = getClusterHead()
        // On a non-head node the packet goes to the local head. The head is null when the node has
        // no cluster, or when its cluster is missing from knownClusters.
        return if (head != null) {
            onInterClusterRoute?.invoke(packet, head)
            MeshLogger.d("Hierarchical: Inter-cluster via cluster head $head")
            RoutingDecision.Forward(head)
        } else {
            MeshLogger.w("Hierarchical: No cluster head available for inter-cluster routing")
            RoutingDecision.Drop("No cluster head available")
        }
    }

    /**
     * Route broadcast message
     *
     * Hands it to the intra-cluster router, which forwards it without a specific next hop the
     * first time and drops later copies.
     *
     * @param packet Broadcast packet
     * @return Routing decision
     */
    fun routeBroadcast(packet: Packet): RoutingDecision {
        // Broadcasts ignore cluster topology and trigger neither routing callback.
        MeshLogger.d("Hierarchical: Broadcasting packet ${packet.id}")
        return intraClusterRouter.route(packet)
    }

    /**
     * Get this device's cluster head
     *
     * @return Cluster head node ID, or null if no cluster
     */
    private fun getClusterHead(): String? {
        // A head reports its own deviceId. Any other node looks up its current cluster id in
        // knownClusters and takes the headId of the first match.
        return if (clusterManager.isClusterHead.value) {
            deviceId
        } else {
            clusterManager.clusterId.value?.let { clusterId ->
                clusterManager.getKnownClusters()
                    .find { it.clusterId == clusterId }
                    ?.headId
            }
        }
    }
}
