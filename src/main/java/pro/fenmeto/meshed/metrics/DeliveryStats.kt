/*
 * Immutable snapshot of delivery counts, the delivery rate and averages, as built by
 * DeliveryStatistics.getStats.
 */
package pro.fenmeto.meshed.metrics

data class DeliveryStats(
    val delivered: Long,
    val failed: Long,
    val pending: Long,
    val deliveryRate: Double,
    val avgLatencyMs: Double,
    val avgHops: Double,
    val failureReasons: Map<String, Long>,
)
