package pro.fenmeto.meshed.metrics

/**
 * Statistics for specific path
 */
data class PathStatistics(
    val destination: String?,
    val nextHop: String?,
    val attempts: Long,
    val successes: Long,
    val successRate: Double,
    val avgLatencyMs: Double,
    val minLatencyMs: Long,
    val maxLatencyMs: Long
)
