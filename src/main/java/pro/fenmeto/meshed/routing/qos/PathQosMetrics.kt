package pro.fenmeto.meshed.routing.qos

/**
 * Метрики QoS для пути
 */
data class PathQosMetrics(
    var totalPackets: Long = 0,
    var successfulPackets: Long = 0,
    var totalLatencyMs: Long = 0,
    var consecutiveFailures: Int = 0
)
