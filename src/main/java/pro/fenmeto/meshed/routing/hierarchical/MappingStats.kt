/*
 * Immutable snapshot of node-to-cluster mapping counts, with a derived average of nodes per
 * cluster.
 */
package pro.fenmeto.meshed.routing.hierarchical

/**
 * Node-to-cluster mapping statistics
 *
 * @property totalNodes Total registered nodes
 * @property totalClusters Number of unique clusters
 */
data class MappingStats(
    val totalNodes: Int,
    val totalClusters: Int
) {
    /**
     * Average nodes per cluster
     */
    val averageNodesPerCluster: Double
        get() = if (totalClusters > 0) {
            // For example, 10 nodes in 4 clusters gives 2.5.
            totalNodes.toDouble() / totalClusters
        } else {
            // With zero clusters the average is reported as 0.0 instead of the NaN or Infinity
            // that a Double division by zero would produce.
            0.0
        }
}
