package pro.fenmeto.meshed.routing.hierarchical

/**
 * Cluster resolver interface.
 *
 * Determines which cluster a node belongs to.
 */
interface ClusterResolver {
    /**
     * Resolve cluster ID for a node.
     *
     * @param nodeId Node identifier
     * @return Cluster identifier or null if not found
     */
    fun resolveCluster(nodeId: String?): String?
}
