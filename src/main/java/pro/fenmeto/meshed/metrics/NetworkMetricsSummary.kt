/*
 * Holds one network-wide snapshot of node health counts, packet and byte totals, and average
 * latency, hop and delivery figures, stamped with a timestamp.
 */
package pro.fenmeto.meshed.metrics

/**
 * As a data class, it compares by value across all fields and supports copy.
 */
data class NetworkMetricsSummary(
    val timestamp: Long,
    val nodeCount: Int,
    val healthyNodeCount: Int,
    val unhealthyNodeCount: Int,
    val totalPacketsSent: Long,
    val totalPacketsReceived: Long,
    val totalPacketsDropped: Long,
    val totalBytesSent: Long,
    val totalBytesReceived: Long,
    val avgLatencyMs: Double,
    val avgHopCount: Double,
    val totalNeighborLinks: Int,
    val uniqueNodesDiscovered: Int,
    val deliveryRate: Double,
    val avgDeliveryLatencyMs: Double,
    val avgDeliveryHops: Double
)
