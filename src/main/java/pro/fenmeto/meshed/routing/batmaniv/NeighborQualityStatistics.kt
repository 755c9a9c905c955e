package pro.fenmeto.meshed.routing.batmaniv

/**
 * Statistics about neighbor quality windows
 *
 * @param windowCount Number of active neighbor windows
 * @param averageRQ Average Reception Quality across all neighbors
 */
data class NeighborQualityStatistics(
    val windowCount: Int,
    val averageRQ: Int
)
