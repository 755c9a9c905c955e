package pro.fenmeto.meshed.application

/**
 * Delivery metrics for monitoring.
 */
data class DeliveryMetrics(
    val totalSent: Int,
    val totalAcknowledged: Int,
    val totalFailed: Int,
    val totalExpired: Int,
    val pendingCount: Int,
    val averageLatencyMs: Double,
    val deliveryRate: Double // rate of successful deliveries
)
