/*
 * Holds packet totals, with rates computed on each read.
 */
package pro.fenmeto.meshed.metrics

data class PacketStats(
    val sent: Long,
    val received: Long,
    val dropped: Long,
    val bytesSent: Long,
    val bytesReceived: Long,
    val dropReasons: Map<String, Long>,
    val uptimeMs: Long
) {
    /**
     * Zero when nothing was sent.
     */
    val deliveryRate: Double get() = if (sent > 0) received.toDouble() / sent else 0.0
    /**
     * Bytes in both directions per second: 3000 bytes in 1500 ms gives 2000.0.
     */
    val throughputBps: Double get() = if (uptimeMs > 0) (bytesSent + bytesReceived) * 1000.0 / uptimeMs else 0.0
}
