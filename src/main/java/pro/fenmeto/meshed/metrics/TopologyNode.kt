package pro.fenmeto.meshed.metrics

/**
 * Information about a node in the mesh topology.
 *
 * @property nodeId Identifier of this node
 * @property hopCount Number of hops from local node
 * @property nextHop Next hop node ID for routing to this node
 * @property timestamp When this node was last seen
 */
data class TopologyNode(
    val nodeId: String?,
    val hopCount: Int,
    val nextHop: String?,
    val timestamp: Long
)
