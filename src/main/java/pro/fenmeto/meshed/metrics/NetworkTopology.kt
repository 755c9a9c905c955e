/*
 * Holds a network graph: an optional local node plus node and edge lists.
 */
package pro.fenmeto.meshed.metrics

data class NetworkTopology(
    val localNode: String?,
    val nodes: List<TopologyNode>,
    val edges: List<TopologyEdge>
)
