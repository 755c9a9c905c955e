/*
 * Aggregates metrics that mesh nodes report about themselves into a network-wide summary, per-node
 * health flags, delivery statistics, path statistics and a Prometheus text export. Callers push
 * data in through the record methods, and reads build fresh results from the stored maps on each
 * call. After start, a single scheduler thread runs collectMetrics at a fixed rate. Each run asks
 * every known node for fresh metrics, marks nodes whose last snapshot is too old, and passes a
 * summary to onMetricsCollected. Health status is written from two places: on each incoming
 * snapshot, and from the timer's staleness check.
 */
package pro.fenmeto.meshed.metrics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Collects and aggregates metrics from all nodes in the mesh network.
 *
 * This class provides:
 * - Per-node metric collection
 * - Network-wide aggregation
 * - Path quality analytics
 * - Health scoring
 */
class NetworkMetricsCollector(
    private val deviceId: String?,
    private val collectionIntervalMs: Long = DEFAULT_COLLECTION_INTERVAL_MS
) {
    /**
     * Health thresholds are checked against each node's own snapshot values, with no averaging
     * across nodes.
     */
    companion object {
        const val DEFAULT_COLLECTION_INTERVAL_MS = 30_000L
        /**
         * A node counts as stale once its snapshot timestamp is more than this far behind the
         * local clock when checkNodeHealth runs.
         */
        private const val UNHEALTHY_TIMEOUT_MS = 120_000L // 2 minutes without update = unhealthy
        /**
         * Compared against packetsDropped divided by packetsSent, so 40 dropped out of 100 sent
         * (0.4) is unhealthy and 30 out of 100 is not.
         */
        private const val HIGH_DROP_RATE_THRESHOLD = 0.3 // 30% drop rate is unhealthy
        private const val HIGH_LATENCY_THRESHOLD_MS = 5000.0 // 5 second latency is unhealthy
    }

    // Metrics storage
    private val nodeMetrics = ConcurrentHashMap<String, NodeMetricSnapshot>()
    /**
     * Keyed by node id and replaced whole on each update, so each node keeps only its latest
     * verdict and reason.
     */
    private val healthStatus = ConcurrentHashMap<String, NodeHealthStatus>()
    private val messageDeliveryStats = DeliveryStatistics()
    private val pathAnalytics = PathAnalytics()

    // Collection scheduler; start makes it and stop shuts it down
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Holds the current periodic task so stop can cancel it.
     */
    private var collectionTask: ScheduledFuture<*>? = null
    private val lastUpdateTime = AtomicLong(System.currentTimeMillis())

    // Callbacks
    var onMetricsRequest: ((String) -> Unit)? = null
    var onMetricsCollected: ((NetworkMetricsSummary) -> Unit)? = null
    /**
     * Runs on the caller's thread when a snapshot arrives and on the scheduler thread when a
     * timeout is found, so handlers may be called from either thread.
     */
    var onNodeUnhealthy: ((String, UnhealthyReason) -> Unit)? = null

    /**
     * Starts automatic metrics collection.
     */
    fun start() {
        // The first run happens one full interval after start, not at once. At fixed rate, a run
        // that overruns delays the next one instead of overlapping it, because the executor has
        // only one thread.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        collectionTask = scheduler?.scheduleAtFixedRate(
            { collectMetrics() },
            collectionIntervalMs,
            collectionIntervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Stops metrics collection.
     */
    fun stop() {
        // Passing false lets a run already in progress finish. The executor's thread then ends, and
        // start makes a new executor.
        collectionTask?.cancel(false)
        scheduler?.shutdown()
    }

    /**
     * Records received metrics from a node.
     */
    fun recordNodeMetrics(nodeId: String?, snapshot: NodeMetricSnapshot) {
        // Snapshots without a node id are dropped, leaving every map and the timestamp unchanged.
        val id = nodeId ?: return
        nodeMetrics[id] = snapshot
        lastUpdateTime.set(System.currentTimeMillis())
        // Recomputing health from each new snapshot clears an earlier TIMEOUT verdict once the
        // node reports again.
        updateHealthStatus(nodeId, snapshot)
    }

    /**
     * Records message sent through the network.
     */
    fun recordMessageSent(messageId: String?, destination: String?, size: Int) {
        val id = messageId ?: return
        messageDeliveryStats.recordSent(id, destination, size)
    }

    /**
     * Records message delivery confirmation.
     */
    fun recordMessageDelivered(messageId: String?, latencyMs: Long, hops: Int) {
        messageDeliveryStats.recordDelivered(messageId, latencyMs, hops)
    }

    /**
     * Records message failure.
     */
    fun recordMessageFailed(messageId: String?, reason: String?) {
        messageDeliveryStats.recordFailed(messageId, reason)
    }

    /**
     * Records path used for routing.
     */
    fun recordPathUsed(destination: String?, nextHop: String?, latencyMs: Long, success: Boolean) {
        pathAnalytics.recordPath(destination, nextHop, latencyMs, success)
    }

    /**
     * Returns aggregated network metrics summary.
     */
    fun getNetworkSummary(): NetworkMetricsSummary {
        // Taking one copy of the values keeps all the sums below computed from the same set of
        // snapshots, even if a report arrives mid-call.
        val snapshots = nodeMetrics.values.toList()
        val totalPacketsSent = snapshots.sumOf { it.packetsSent }
        val totalPacketsReceived = snapshots.sumOf { it.packetsReceived }
        val totalPacketsDropped = snapshots.sumOf { it.packetsDropped }
        val totalBytesSent = snapshots.sumOf { it.bytesSent }
        val totalBytesReceived = snapshots.sumOf { it.bytesReceived }
        // Zero latencies are left out of the mean, so values 0, 100 and 300 give 200. With no
        // nonzero values, average() returns NaN, which is turned into 0.0.
        val avgLatency = snapshots.filter { it.avgLatencyMs > 0 }.map { it.avgLatencyMs }.average().takeIf { !it.isNaN() } ?: 0.0
        val avgHopCount = snapshots.filter { it.avgHopCount > 0 }.map { it.avgHopCount }.average().takeIf { !it.isNaN() } ?: 0.0
        // Counted from healthStatus, which is read apart from the snapshot copy, so the unhealthy
        // count below is the node count minus this.
        val healthyNodes = healthStatus.count { it.value.isHealthy }

        // knownNetworkNodes is the size of the union of every node's knownNodes list, so an id
        // listed by several nodes counts once.
        return NetworkMetricsSummary(
            timestamp = System.currentTimeMillis(),
            nodeCount = nodeMetrics.size,
            healthyNodeCount = healthyNodes,
            unhealthyNodeCount = nodeMetrics.size - healthyNodes,
            totalPacketsSent = totalPacketsSent,
            totalPacketsReceived = totalPacketsReceived,
            totalPacketsDropped = totalPacketsDropped,
            totalBytesSent = totalBytesSent,
            totalBytesReceived = totalBytesReceived,
            avgLatencyMs = avgLatency,
            avgHopCount = avgHopCount,
            totalNeighborLinks = snapshots.sumOf { it.neighborCount },
            uniqueNodesDiscovered = snapshots.flatMap { it.knownNodes }.toSet().size,
            deliveryRate = messageDeliveryStats.getDeliveryRate(),
            avgDeliveryLatencyMs = messageDeliveryStats.getAverageLatency(),
            avgDeliveryHops = messageDeliveryStats.getAverageHops()
        )
    }

    /**
     * Returns health status for a specific node.
     */
    fun getNodeHealth(nodeId: String?): NodeHealthStatus? = nodeId?.let { healthStatus[it] }

    /**
     * Returns health status for all nodes.
     */
    fun getAllNodeHealth(): Map<String, NodeHealthStatus> = healthStatus.toMap()

    /**
     * Returns top performing paths.
     */
    fun getTopPaths(limit: Int = 10): List<PathStatistics> {
        return pathAnalytics.getTopPaths(limit)
    }

    /**
     * Returns worst performing paths.
     */
    fun getWorstPaths(limit: Int = 10): List<PathStatistics> {
        return pathAnalytics.getWorstPaths(limit)
    }

    /**
     * Returns statistics for a specific path.
     */
    fun getPathStatistics(destination: String?, nextHop: String?): PathStatistics? {
        return pathAnalytics.getPath(destination, nextHop)
    }

    /**
     * Returns delivery statistics.
     */
    fun getDeliveryStatistics(): DeliveryStats = messageDeliveryStats.getStats()

    /**
     * Exports metrics in Prometheus format for the whole network.
     */
    fun exportNetworkPrometheus(): String {
        val sb = StringBuilder()
        // The summary is built once so every gauge in the output comes from the same moment.
        val summary = getNetworkSummary()

        // Network context
        sb.appendLine("# HELP mesh_network_nodes_total Total nodes in network")
        sb.appendLine("# TYPE mesh_network_nodes_total gauge")
        sb.appendLine("mesh_network_nodes_total ${summary.nodeCount}")

        sb.appendLine("# HELP mesh_network_nodes_healthy Healthy nodes in network")
        sb.appendLine("# TYPE mesh_network_nodes_healthy gauge")
        sb.appendLine("mesh_network_nodes_healthy ${summary.healthyNodeCount}")

        sb.appendLine("# HELP mesh_network_packets_sent_total Total packets sent across network")
        sb.appendLine("# TYPE mesh_network_packets_sent_total counter")
        sb.appendLine("mesh_network_packets_sent_total ${summary.totalPacketsSent}")

        sb.appendLine("# HELP mesh_network_packets_received_total Total packets received across network")
        sb.appendLine("# TYPE mesh_network_packets_received_total counter")
        sb.appendLine("mesh_network_packets_received_total ${summary.totalPacketsReceived}")

        sb.appendLine("# HELP mesh_network_packets_dropped_total Total packets dropped across network")
        sb.appendLine("# TYPE mesh_network_packets_dropped_total counter")
        sb.appendLine("mesh_network_packets_dropped_total ${summary.totalPacketsDropped}")

        sb.appendLine("# HELP mesh_network_delivery_rate Message delivery success rate")
        sb.appendLine("# TYPE mesh_network_delivery_rate gauge")
        sb.appendLine("mesh_network_delivery_rate ${summary.deliveryRate}")

        sb.appendLine("# HELP mesh_network_avg_latency_ms Average latency in milliseconds")
        sb.appendLine("# TYPE mesh_network_avg_latency_ms gauge")
        sb.appendLine("mesh_network_avg_latency_ms ${summary.avgLatencyMs}")

        sb.appendLine("# HELP mesh_network_avg_hop_count Average hop count")
        sb.appendLine("# TYPE mesh_network_avg_hop_count gauge")
        sb.appendLine("mesh_network_avg_hop_count ${summary.avgHopCount}")

        // Per-node health
        for ((nodeId, health) in healthStatus) {
            // Health is written as 1 or 0 per node, read straight from the live health map rather
            // than from the summary.
            sb.appendLine("mesh_node_health{node=\"$nodeId\"} ${if (health.isHealthy) 1 else 0}")
        }

        return sb.toString()
    }

    /**
     * Clears all collected metrics.
     */
    fun clear() {
        // Clearing the maps does not cancel the periodic task, so collection resumes with whatever
        // nodes report next.
        nodeMetrics.clear()
        healthStatus.clear()
        messageDeliveryStats.clear()
        pathAnalytics.clear()
    }

    // === Internal Methods ===

    private fun collectMetrics() {
        // This is called periodically to request metrics from all nodes
        val activeNodes = nodeMetrics.keys.toList()

        // Only nodes that have reported at least once get a request, since the list comes from the
        // keys of the stored snapshots.
        for (nodeId in activeNodes) {
            // Request fresh metrics
            onMetricsRequest?.invoke(nodeId)
        }

        // Check for stale nodes
        checkNodeHealth()

        // Emit summary
        val summary = getNetworkSummary()
        // The summary is built after the staleness check so that nodes just marked as timed out
        // are already counted as unhealthy.
        onMetricsCollected?.invoke(summary)
    }

    private fun checkNodeHealth() {
        val now = System.currentTimeMillis()

        for ((nodeId, snapshot) in nodeMetrics) {
            // The snapshot timestamp is set by the reporting node but compared with this device's
            // clock.
            val timeSinceUpdate = now - snapshot.timestamp

            if (timeSinceUpdate > UNHEALTHY_TIMEOUT_MS) {
                // A node with no status yet counts as healthy, so its first timeout still fires. A
                // node already unhealthy for any reason is not marked again and does not trigger
                // the callback again.
                val wasHealthy = healthStatus[nodeId]?.isHealthy ?: true

                if (wasHealthy) {
                    healthStatus[nodeId] = NodeHealthStatus(
                        nodeId = nodeId,
                        isHealthy = false,
                        lastSeen = snapshot.timestamp,
                        unhealthyReason = UnhealthyReason.TIMEOUT
                    )
                    onNodeUnhealthy?.invoke(nodeId, UnhealthyReason.TIMEOUT)
                }
            }
        }
    }

    private fun updateHealthStatus(nodeId: String?, snapshot: NodeMetricSnapshot) {
        val id = nodeId ?: return
        // A node that sent nothing gets a drop rate of 0.0, which avoids division by zero.
        val dropRate = if (snapshot.packetsSent > 0) {
            snapshot.packetsDropped.toDouble() / snapshot.packetsSent
        } else 0.0

        // Checks run in order and only the first match is kept. A drop rate of 0.5 with 6000 ms
        // latency reports HIGH_DROP_RATE only.
        val reason = when {
            dropRate > HIGH_DROP_RATE_THRESHOLD -> UnhealthyReason.HIGH_DROP_RATE
            snapshot.avgLatencyMs > HIGH_LATENCY_THRESHOLD_MS -> UnhealthyReason.HIGH_LATENCY
            // Only exactly zero neighbours is unhealthy, and only when drop rate and latency both
            // passed.
            snapshot.neighborCount == 0 -> UnhealthyReason.NO_NEIGHBORS
            else -> null
        }

        healthStatus[id] = NodeHealthStatus(
            nodeId = id,
            isHealthy = reason == null,
            lastSeen = snapshot.timestamp,
            unhealthyReason = reason
        )

        if (reason != null) {
            // Unlike the timeout path, this fires on every unhealthy snapshot, including repeats
            // for a node already marked unhealthy.
            onNodeUnhealthy?.invoke(id, reason)
        }
    }
}
