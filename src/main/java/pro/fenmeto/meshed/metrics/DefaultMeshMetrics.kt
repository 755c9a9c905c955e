/*
 * Collects in-memory traffic, route and topology figures for one mesh device. Record methods bump
 * atomic totals and per-key maps, and update methods keep neighbor and topology entries stamped
 * with wall-clock time. Read methods such as getPacketStats, getRouteStats and getNetworkTopology
 * derive averages, edges and uptime from those maps at the moment they are called.
 * exportPrometheus renders those figures as Prometheus text exposition. Counters rely on
 * AtomicLong and concurrent maps, with explicit locks only around the discovery-time lists and
 * each latency record.
 */
package pro.fenmeto.meshed.metrics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Default implementation of [MeshMetrics].
 *
 * Thread-safe implementation using atomic operations for counters
 * and concurrent collections for complex data structures.
 *
 * Memory management:
 * - Destination maps are bounded to prevent unbounded growth
 * - Drop reasons are bounded
 * - Call [reset] periodically if needed for long-running processes
 *
 * @param deviceId The identifier of the device being monitored
 * @param maxDestinations Maximum number of unique destinations to track (default: 1000)
 * @param maxDropReasons Maximum number of unique drop reasons to track (default: 100)
 */
class DefaultMeshMetrics(
    private val deviceId: String?,
    private val maxDestinations: Int = DEFAULT_MAX_DESTINATIONS,
    private val maxDropReasons: Int = DEFAULT_MAX_DROP_REASONS
) : MeshMetrics {

    companion object {
        /**
         * These caps limit how many distinct keys the per-destination, per-source and drop-reason
         * maps accept; the size is checked before each insert, so a new key is added only while
         * the map holds fewer keys than the cap.
         */
        const val DEFAULT_MAX_DESTINATIONS = 1000
        const val DEFAULT_MAX_DROP_REASONS = 100
        /**
         * Length of the sliding window kept per destination in routeDiscoveryTimes; older samples
         * are dropped first, so each average covers at most the latest 100 timings.
         */
        private const val MAX_DISCOVERY_TIMES = 100
    }

    // Packet counters
    private val packetsSent = AtomicLong(0)
    private val packetsReceived = AtomicLong(0)
    private val packetsDropped = AtomicLong(0)
    private val bytesSent = AtomicLong(0)
    private val bytesReceived = AtomicLong(0)

    // Per-destination counters (bounded)
    private val sentPerDestination = ConcurrentHashMap<String, AtomicLong>()
    /**
     * Fed by recordPacketReceived and bounded by the same maxDestinations cap as
     * sentPerDestination; both maps are emptied by reset.
     */
    private val receivedPerSource = ConcurrentHashMap<String, AtomicLong>()

    // Drop reasons (bounded)
    private val dropReasons = ConcurrentHashMap<String, AtomicLong>()

    // Route metrics
    private val routeDiscoveryTimes = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * Route change counts per destination have no cap, and getRouteStats reports only their sum.
     */
    private val routeChanges = ConcurrentHashMap<String, AtomicLong>()
    private val latencyPerDestination = ConcurrentHashMap<String, LatencyMetrics>()

    // Neighbor tracking
    private val neighbors = ConcurrentHashMap<String, NeighborMetrics>()

    // Topology tracking
    private val topology = ConcurrentHashMap<String, TopologyNode>()

    // Timing
    private val startTime = System.currentTimeMillis()

    /**
     * Totals are incremented on every call, even when the per-destination map is at its cap; size
     * is added as given, so bytesSent is the sum of caller-reported sizes.
     */
    override fun recordPacketSent(destination: String?, size: Int) {
        packetsSent.incrementAndGet()
        bytesSent.addAndGet(size.toLong())

        // Bounded counter for per-destination tracking
        if (sentPerDestination.size < maxDestinations) {
            sentPerDestination.getOrPut(destination ?: return) { AtomicLong(0) }.incrementAndGet()
        }
    }

    override fun recordPacketReceived(source: String?, size: Int) {
        packetsReceived.incrementAndGet()
        bytesReceived.addAndGet(size.toLong())

        // Bounded counter for per-source tracking
        if (receivedPerSource.size < maxDestinations) {
            receivedPerSource.getOrPut(source ?: return) { AtomicLong(0) }.incrementAndGet()
        }
    }

    /**
     * packetsDropped counts every call, so it can exceed the sum of the per-reason counts once
     * maxDropReasons distinct reasons are present.
     */
    override fun recordPacketDropped(reason: String?) {
        packetsDropped.incrementAndGet()

        // Bounded counter for drop reasons: at the cap, reasons already tracked still count
        if (dropReasons.size < maxDropReasons || dropReasons.containsKey(reason ?: return)) {
            dropReasons.getOrPut(reason ?: return) { AtomicLong(0) }.incrementAndGet()
        }
    }

    override fun recordRouteDiscoveryTime(destination: String?, timeMs: Long) {
        // The whole map is locked so the get-or-create, append and trim happen as one step; with
        // MAX_DISCOVERY_TIMES at 100, the 101st sample for a destination removes index 0, the
        // oldest.
        synchronized(routeDiscoveryTimes) {
            val times = routeDiscoveryTimes.getOrPut(destination ?: return) { mutableListOf() }
            times.add(timeMs)
            if (times.size > MAX_DISCOVERY_TIMES) {
                times.removeAt(0)
            }
        }
    }

    override fun recordRouteChange(destination: String?, oldNextHop: String?, newNextHop: String?) {
        routeChanges.getOrPut(destination ?: return) { AtomicLong(0) }.incrementAndGet()
    }

    override fun recordLatency(destination: String?, latencyMs: Long) {
        val metrics = latencyPerDestination.getOrPut(destination ?: return) { LatencyMetrics() }
        // Locking the single per-destination record keeps count, total, min and max consistent
        // with each other while other destinations update in parallel; getRouteStats later divides
        // totalMs by count, so samples of 30 and 50 ms give 40.0.
        synchronized(metrics) {
            metrics.count++
            metrics.totalMs += latencyMs
            if (latencyMs < metrics.minMs) metrics.minMs = latencyMs
            if (latencyMs > metrics.maxMs) metrics.maxMs = latencyMs
        }
    }

    /**
     * Update neighbor metrics.
     */
    fun updateNeighbor(nodeId: String?, rssi: Int? = null, linkQuality: Int? = null) {
        // The entry is created on first sight of a node; lastSeen is refreshed on every call,
        // while rssi and linkQuality keep their previous values when passed null.
        val metrics = neighbors.getOrPut(nodeId ?: return) {
            NeighborMetrics(nodeId)
        }
        metrics.lastSeen = System.currentTimeMillis()
        rssi?.let { metrics.rssi = it }
        linkQuality?.let { metrics.linkQuality = it }
    }

    /**
     * Remove a neighbor from tracking.
     */
    fun removeNeighbor(nodeId: String?) {
        neighbors.remove(nodeId)
    }

    /**
     * Update topology information for a node.
     */
    fun updateTopology(nodeId: String?, hopCount: Int, nextHop: String?) {
        // Null ids are ignored; otherwise the entry is replaced wholesale, so the latest hop count
        // and next hop win.
        if (nodeId == null) return
        topology[nodeId] = TopologyNode(
            nodeId = nodeId,
            hopCount = hopCount,
            nextHop = nextHop,
            timestamp = System.currentTimeMillis()
        )
    }

    override fun getNetworkTopology(): NetworkTopology {
        val nodes = topology.values.toList()
        val edges = mutableListOf<TopologyEdge>()
        // Each node with a next hop yields up to two edges: for node C reached via B in 3 hops,
        // device→B with weight 1 and B→C with weight 2; a one-hop node yields only the device
        // edge.
        for (node in nodes) {
            if (node.nextHop != null) {
                // Edge from current device to next hop
                edges.add(TopologyEdge(deviceId, node.nextHop, 1))
                // Edge from next hop to the destination
                if (node.hopCount > 1) {
                    edges.add(TopologyEdge(node.nextHop, node.nodeId, node.hopCount - 1))
                }
            }
        }

        // distinctBy keeps the first edge for each from-to pair, so many destinations sharing next
        // hop B produce a single device→B edge.
        return NetworkTopology(
            localNode = deviceId,
            nodes = nodes,
            edges = edges.distinctBy { "${it.from}-${it.to}" }
        )
    }

    override fun getNeighborCount(): Int = neighbors.size

    /**
     * Averages over all topology entries, so hop counts 1, 2 and 3 give 2.0; an empty topology
     * returns 0.0 instead of the NaN that average would give.
     */
    override fun getAverageHopCount(): Double {
        val hopCounts = topology.values.map { it.hopCount }
        return if (hopCounts.isEmpty()) 0.0 else hopCounts.average()
    }

    /**
     * uptimeMs is measured from construction, and reset does not touch startTime, so uptime keeps
     * growing across resets; dropReasons is copied to plain values at read time.
     */
    override fun getPacketStats(): PacketStats = PacketStats(
        sent = packetsSent.get(),
        received = packetsReceived.get(),
        dropped = packetsDropped.get(),
        bytesSent = bytesSent.get(),
        bytesReceived = bytesReceived.get(),
        dropReasons = dropReasons.mapValues { it.value.get() },
        uptimeMs = System.currentTimeMillis() - startTime
    )

    /**
     * activeRoutes is the topology size, which persists across reset, whereas route changes,
     * discovery times and latencies start again from empty after reset.
     */
    override fun getRouteStats(): RouteStats {
        val avgDiscoveryTimes = synchronized(routeDiscoveryTimes) {
            routeDiscoveryTimes.mapValues { entry ->
                if (entry.value.isEmpty()) 0.0 else entry.value.average()
            }
        }
        val avgLatencies = latencyPerDestination.mapValues { entry ->
            if (entry.value.count > 0) entry.value.totalMs.toDouble() / entry.value.count else 0.0
        }
        return RouteStats(
            routeChanges.values.sumOf { it.get() },
            avgDiscoveryTimes,
            avgLatencies,
            topology.size
        )
    }

    /**
     * Packet and route stats are each read once up front so the counter lines share one snapshot,
     * while neighbor count and average hop count are read live; each metric gets HELP and TYPE
     * lines followed by one sample labelled with deviceId.
     */
    override fun exportPrometheus(): String = buildString {
        val stats = getPacketStats()
        val routeStats = getRouteStats()

        appendLine("# HELP mesh_packets_sent_total Total packets sent")
        appendLine("# TYPE mesh_packets_sent_total counter")
        appendLine("mesh_packets_sent_total{device=\"$deviceId\"} ${stats.sent}")

        appendLine("# HELP mesh_packets_received_total Total packets received")
        appendLine("# TYPE mesh_packets_received_total counter")
        appendLine("mesh_packets_received_total{device=\"$deviceId\"} ${stats.received}")

        appendLine("# HELP mesh_packets_dropped_total Total packets dropped")
        appendLine("# TYPE mesh_packets_dropped_total counter")
        appendLine("mesh_packets_dropped_total{device=\"$deviceId\"} ${stats.dropped}")

        appendLine("# HELP mesh_bytes_sent_total Total bytes sent")
        appendLine("# TYPE mesh_bytes_sent_total counter")
        appendLine("mesh_bytes_sent_total{device=\"$deviceId\"} ${stats.bytesSent}")

        appendLine("# HELP mesh_bytes_received_total Total bytes received")
        appendLine("# TYPE mesh_bytes_received_total counter")
        appendLine("mesh_bytes_received_total{device=\"$deviceId\"} ${stats.bytesReceived}")

        appendLine("# HELP mesh_neighbors_count Current neighbor count")
        appendLine("# TYPE mesh_neighbors_count gauge")
        appendLine("mesh_neighbors_count{device=\"$deviceId\"} ${getNeighborCount()}")

        appendLine("# HELP mesh_routes_active Current active routes")
        appendLine("# TYPE mesh_routes_active gauge")
        appendLine("mesh_routes_active{device=\"$deviceId\"} ${routeStats.activeRoutes}")

        appendLine("# HELP mesh_route_changes_total Total route changes")
        appendLine("# TYPE mesh_route_changes_total counter")
        appendLine("mesh_route_changes_total{device=\"$deviceId\"} ${routeStats.totalRouteChanges}")

        appendLine("# HELP mesh_avg_hop_count Average hop count to destinations")
        appendLine("# TYPE mesh_avg_hop_count gauge")
        appendLine("mesh_avg_hop_count{device=\"$deviceId\"} ${getAverageHopCount()}")

        // Drop reasons
        stats.dropReasons.forEach { (reason, count) ->
            appendLine("mesh_packets_dropped_by_reason{device=\"$deviceId\",reason=\"$reason\"} $count")
        }
    }

    /**
     * Clears traffic, drop and route-timing data only; because neighbors, topology and startTime
     * stay, getNeighborCount, getAverageHopCount, activeRoutes and uptime carry on unchanged after
     * a reset.
     */
    override fun reset() {
        packetsSent.set(0)
        packetsReceived.set(0)
        packetsDropped.set(0)
        bytesSent.set(0)
        bytesReceived.set(0)
        sentPerDestination.clear()
        receivedPerSource.clear()
        dropReasons.clear()
        routeDiscoveryTimes.clear()
        routeChanges.clear()
        latencyPerDestination.clear()
        // Note: neighbors and topology are not cleared
    }
}
