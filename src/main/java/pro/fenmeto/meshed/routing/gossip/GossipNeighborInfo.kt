package pro.fenmeto.meshed.routing.gossip

/**
 * Neighbor information for gossip protocol
 */
data class GossipNeighborInfo(
    val nodeId: String?,
    val metric: Int,
    val timestamp: Long,
    val successRate: Double = 1.0 // Track delivery success
)
