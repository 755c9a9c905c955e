/*
 * Keeps a thread-safe cache from node ID to cluster ID and fills it lazily from a ClusterResolver.
 * resolveCluster reads the cache first, asks the resolver only on a miss and stores any non-null
 * answer; areInSameCluster builds on that path. Registration methods edit the cache directly,
 * while the query, stats and snapshot methods only read it and never call the resolver. Null IDs
 * are ignored rather than rejected throughout.
 */
package pro.fenmeto.meshed.routing.hierarchical

import java.util.concurrent.ConcurrentHashMap

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Maps node IDs to their cluster IDs for efficient hierarchical routing.
 *
 * Maintains an in-memory mapping of node-to-cluster associations using local lookups
 * and delegates to ClusterResolver when no local mapping exists.
 *
 * Strategy:
 * - Local lookups are performed first (fast, in-memory mapping)
 * - If no local mapping exists, delegates to ClusterResolver for discovery
 * - Discovered mappings are cached locally for future lookups
 *
 * Thread-safe for concurrent access.
 *
 * @property clusterResolver Resolver for cluster lookup (called when no local mapping exists)
 */
class NodeClusterMapper(
    private val clusterResolver: ClusterResolver
) {
    // Local cache of node-to-cluster mappings (in-memory)
    // Key: nodeId, Value: clusterId
    private val nodeClusterMapping = ConcurrentHashMap<String, String>()

    /**
     * Resolve cluster ID for a given node ID.
     *
     * Lookup strategy:
     * 1. Check local mapping first (fast, in-memory)
     * 2. If not found, query ClusterResolver for discovery
     * 3. Cache discovered mappings locally
     *
     * @param nodeId The node ID to resolve
     * @return Cluster ID, or null if node not found in any known cluster
     */
    fun resolveCluster(nodeId: String?): String? {
        // A null ID stops here, so the resolver is never asked about it and nothing is cached.
        if (nodeId == null) return null

        // 1. Try local mapping first (fast lookup)
        val localCluster = nodeClusterMapping[nodeId]
        // A cached entry wins even if the resolver would now answer differently; it stays until
        // registerNode overwrites it, unregisterNode removes it or clear empties the map.
        if (localCluster != null) {
            MeshLogger.d("Hierarchical: Local mapping $nodeId → $localCluster")
            return localCluster
        }

        // 2. No local mapping, use ClusterResolver for discovery
        val discoveredCluster = clusterResolver.resolveCluster(nodeId)

        // 3. Cache discovered mapping if found
        if (discoveredCluster != null) {
            // Only non-null answers are stored, so a node the resolver cannot place is queried
            // again on every later call.
            nodeClusterMapping[nodeId] = discoveredCluster
            MeshLogger.d("Hierarchical: Resolved $nodeId → $discoveredCluster")
        } else {
            MeshLogger.d("Hierarchical: No cluster found for $nodeId")
        }

        return discoveredCluster
    }

    /**
     * Register a node as a member of a cluster.
     *
     * Stores the association locally for fast lookups.
     *
     * @param nodeId The node ID
     * @param clusterId The cluster ID
     */
    fun registerNode(nodeId: String?, clusterId: String?) {
        // Either ID being null makes the call a no-op that leaves any existing entry untouched.
        if (nodeId == null || clusterId == null) return

        // put replaces any earlier cluster, so a node maps to at most one cluster and
        // re-registering moves it.
        val previous = nodeClusterMapping.put(nodeId, clusterId)
        // Also logs a first registration, where previous is null; re-registering in the same
        // cluster logs nothing.
        if (previous != clusterId) {
            MeshLogger.d("Hierarchical: Registered $nodeId in $clusterId (was: $previous)")
        }
    }

    /**
     * Unregister a node from its cluster.
     *
     * Removes the node from local mapping.
     *
     * @param nodeId The node ID to unregister
     */
    fun unregisterNode(nodeId: String?) {
        if (nodeId == null) return

        // Only the local entry goes; the next resolveCluster for this node asks the resolver
        // again.
        val removed = nodeClusterMapping.remove(nodeId)
        if (removed != null) {
            MeshLogger.d("Hierarchical: Unregistered $nodeId from $removed")
        }
    }

    /**
     * Get the cluster ID for a specific node without resolving.
     *
     * Returns the cached mapping only, does NOT trigger discovery.
     * Returns null if no local mapping exists.
     *
     * @param nodeId The node ID
     * @return Cluster ID, or null if not in local cache
     */
    fun getNodeCluster(nodeId: String?): String? {
        if (nodeId == null) return null
        return nodeClusterMapping[nodeId]
    }

    /**
     * Check if two nodes are in the same cluster.
     *
     * Uses local mapping first, delegates to ClusterResolver if needed.
     *
     * @param nodeId1 First node ID
     * @param nodeId2 Second node ID
     * @return True if both nodes are in the same cluster, false otherwise
     */
    fun areInSameCluster(nodeId1: String?, nodeId2: String?): Boolean {
        // Both sides go through resolveCluster, so this may call the resolver twice and caches
        // whatever it finds.
        val cluster1 = resolveCluster(nodeId1)
        val cluster2 = resolveCluster(nodeId2)

        // Unresolved nodes never count as sharing a cluster: both unknown gives false, while a→c1
        // and b→c1 gives true.
        return cluster1 != null && cluster2 != null && cluster1 == cluster2
    }

    /**
     * Get all nodes in a cluster.
     *
     * Scans local cache for nodes with matching cluster ID.
     *
     * @param clusterId The cluster ID
     * @return List of node IDs in the cluster
     */
    fun getNodesInCluster(clusterId: String?): List<String> {
        // A null clusterId matches no stored value and yields an empty list; the order of the
        // result is not defined.
        return nodeClusterMapping
            .filterValues { it == clusterId }
            .keys
            .toList()
    }

    /**
     * Get all known clusters from local cache.
     *
     * @return Set of unique cluster IDs
     */
    fun getKnownClusters(): Set<String> {
        // Clusters exist here only through node entries, so one vanishes once its last node is
        // unregistered.
        return nodeClusterMapping.values.toSet()
    }

    /**
     * Clear all node-cluster mappings from local cache.
     */
    fun clear() {
        val previousSize = nodeClusterMapping.size
        nodeClusterMapping.clear()

        if (previousSize > 0) {
            MeshLogger.d("Hierarchical: Cleared node-cluster mappings (${previousSize} entries)")
        }
    }

    /**
     * Get statistics about local cache.
     *
     * @return Mapping statistics for debugging
     */
    fun getStats(): MappingStats {
        // First argument counts mapped nodes, second counts distinct clusters; {a→c1, b→c1, d→c2}
        // gives 3 and 2.
        return MappingStats(
            nodeClusterMapping.size,
            nodeClusterMapping.values.toSet().size
        )
    }

    /**
     * Get all local node-cluster mappings.
     *
     * @return Map of nodeId → clusterId
     */
    fun getAllMappings(): Map<String, String> {
        // Returns a separate copy, so later cache changes do not show up in it.
        return nodeClusterMapping.toMap()
    }
}
