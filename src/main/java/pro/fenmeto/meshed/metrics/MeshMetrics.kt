/*
 * Contract for a mesh node's metrics collector. Callers report packet traffic, drops, route
 * discovery times, next-hop changes and per-destination latency. Readers get topology, neighbor
 * and aggregate packet and route statistics via getters. Everything collected can be exported as
 * Prometheus text or cleared with reset.
 */
package pro.fenmeto.meshed.metrics

public interface MeshMetrics {
    // Network metrics
    public fun recordPacketSent(destination: String?, size: Int)

    public fun recordPacketReceived(source: String?, size: Int)

    public fun recordPacketDropped(reason: String?)

    // Route metrics
    public fun recordRouteDiscoveryTime(destination: String?, timeMs: Long)

    public fun recordRouteChange(destination: String?, oldNextHop: String?, newNextHop: String?)

    // Latency metrics
    public fun recordLatency(destination: String?, latencyMs: Long)

    // Topology metrics
    public fun getNetworkTopology(): NetworkTopology
    public fun getNeighborCount(): Int
    public fun getAverageHopCount(): Double

    // Statistics
    public fun getPacketStats(): PacketStats
    public fun getRouteStats(): RouteStats

    // Export metrics in Prometheus format
    public fun exportPrometheus(): String

    // Reset metrics
    public fun reset()
}
