package pro.fenmeto.meshed.protocol

/**
 * Metrics about delivery reliability.
 */
data class DeliveryMetrics(
    val totalSent: Int,
    val totalAcknowledged: Int,
    val totalFailed: Int,
    val totalExpired: Int,
    val pendingCount: Int,
    val averageLatencyMs: Double,
    val deliveryRate: Double
) {
    /**
     * Total messages that completed (succeeded or failed).
     */
    val totalAttempted: Int
        get() = totalAcknowledged + totalFailed + totalExpired

    /**
     * Success rate (0-1).
     */
    val successRate: Float
        get() = if (totalAttempted == 0) 0f
        else totalAcknowledged.toFloat() / totalAttempted.toFloat()

    /**
     * Failure rate (0-1).
     */
    val failureRate: Float
        get() = if (totalAttempted == 0) 0f
        else (totalFailed + totalExpired).toFloat() / totalAttempted.toFloat()
}
