/*
 * Holds one immutable reading of a node's traffic, neighbour, latency, hop and routing counters;
 * the timestamp defaults to the creation time in milliseconds.
 */
package pro.fenmeto.meshed.metrics

data class NodeMetricSnapshot(
    val nodeId: String?,
    val timestamp: Long = System.currentTimeMillis(),
    val packetsSent: Long = 0,
    val packetsReceived: Long = 0,
    val packetsDropped: Long = 0,
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,
    val neighborCount: Int = 0,
    val avgLatencyMs: Double = 0.0,
    val avgHopCount: Double = 0.0,
    val routeCount: Int = 0,
    val knownNodes: Set<String> = emptySet()
)
