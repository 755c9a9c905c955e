/*
 * Describes a route to a destination through a next hop, together with its measured quality
 * figures. meetsRequirements checks a route against a traffic class's limits, and any figure not
 * supplied falls back to the defaults below.
 */
package pro.fenmeto.meshed.routing.qos

/**
 * Расширенная информация о пути с QoS метриками
 */
data class QosPathInfo(
    val pathId: String?,
    val destination: String?,
    val nextHop: String?,
    val hopCount: Int,
    val timestamp: Long = System.currentTimeMillis(),
    // QoS метрики
    val bandwidth: Int = DEFAULT_BANDWIDTH,
    val latencyMs: Long = DEFAULT_LATENCY,
    val jitterMs: Long = DEFAULT_JITTER,
    val packetLossRate: Double = DEFAULT_PACKET_LOSS // 0.0-1.0
) {
    /**
     * Fallback values for routes whose metrics are not supplied at construction.
     */
    companion object {
        const val DEFAULT_BANDWIDTH = 1000
        const val DEFAULT_LATENCY = 100L // ms
        const val DEFAULT_JITTER = 10L // ms
        const val DEFAULT_PACKET_LOSS = 0.01 // 1%
    }

    /**
     * Проверка соответствия требованиям класса трафика
     */
    fun meetsRequirements(trafficClass: TrafficClass): Boolean {
        // Both limits are inclusive, so a loss rate of 0.01 meets a dropThreshold of 0.01;
        // bandwidth, jitter and hopCount are never checked here.
        return latencyMs <= trafficClass.maxLatencyMs &&
               packetLossRate <= trafficClass.dropThreshold
    }
}
