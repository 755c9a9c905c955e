package pro.fenmeto.meshed.metrics

/**
 * Routing statistics
 */
data class RouteStats(
    val totalRouteChanges: Long,
    val avgDiscoveryTimeMs: Map<String, Double>,
    val avgLatencyMs: Map<String, Double>,
    val activeRoutes: Int
)
