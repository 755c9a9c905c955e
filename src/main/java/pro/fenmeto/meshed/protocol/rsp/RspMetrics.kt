package pro.fenmeto.meshed.protocol.rsp

/**
 * Performance metrics for monitoring
 */
data class RspMetrics(
    val totalSent: Int,
    val totalAcknowledged: Int,
    val totalFailed: Int,
    val totalExpired: Int,
    val totalRetransmissions: Int,
    val pendingCount: Int,
    val averageLatencyMs: Double,
    val deliveryRate: Double
)
