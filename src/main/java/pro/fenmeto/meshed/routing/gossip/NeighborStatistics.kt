package pro.fenmeto.meshed.routing.gossip

/**
 * Statistics for neighbor selection.
 */
data class NeighborStatistics(
    val totalNeighbors: Int,
    val averageSuccessRate: Double,
    val minSuccessRate: Double,
    val maxSuccessRate: Double
)
