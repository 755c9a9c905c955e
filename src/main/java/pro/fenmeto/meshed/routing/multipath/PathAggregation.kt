/*
 * Groups a destination's paths with aggregated bandwidth, minimum latency and maximum reliability.
 */
package pro.fenmeto.meshed.routing.multipath

data class PathAggregation(
    val destination: String?,
    val paths: List<PathInfo>,
    val aggregatedBandwidth: Long,
    val minLatency: Long,
    val maxReliability: Double
)
