/*
 * Maps node ids to cluster ids in a ConcurrentHashMap, so lookups and updates can run from
 * different threads. Null ids are ignored everywhere. Registering a node again overwrites its
 * earlier cluster, so each node belongs to at most one cluster.
 */
package pro.fenmeto.meshed.routing.hierarchical

import java.util.concurrent.ConcurrentHashMap

/**
 * Default implementation of ClusterResolver
 *
 * Maintains in-memory map of node-to-cluster mappings.
 */
class DefaultClusterResolver : ClusterResolver {

    /** Mapping of node IDs to cluster IDs */
    private val nodeClusterMap = ConcurrentHashMap<String, String>()

    override fun resolveCluster(nodeId: String?): String? {
        if (nodeId == null) return null
        return nodeClusterMap[nodeId]
    }

    /**
     * Register node's cluster membership
     *
     * @param nodeId Node identifier
     * @param clusterId Cluster identifier
     */
    fun registerNode(nodeId: String?, clusterId: String?) {
        if (nodeId == null) return
        // A null cluster id leaves any existing mapping for the node untouched rather than
        // removing it.
        if (clusterId == null) return
        nodeClusterMap[nodeId] = clusterId
    }

    /**
     * Unregister node from cluster map
     *
     * @param nodeId Node to remove
     */
    fun unregisterNode(nodeId: String?) {
        if (nodeId == null) return
        nodeClusterMap.remove(nodeId)
    }

    /**
     * Clear all mappings
     */
    fun clear() {
        nodeClusterMap.clear()
    }

    /**
     * Get all registered nodes
     *
     * @return Set of node IDs
     */
    fun getRegisteredNodes(): Set<String> {
        // This is the map's live key view, so the set changes as nodes are registered,
        // unregistered or cleared.
        return nodeClusterMap.keys
    }
}
