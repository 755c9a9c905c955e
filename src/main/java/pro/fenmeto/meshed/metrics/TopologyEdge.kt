package pro.fenmeto.meshed.metrics

/**
 * Network topology edge (link between two nodes)
 */
data class TopologyEdge(
    val from: String?,
    val to: String?,
    val weight: Int
)
