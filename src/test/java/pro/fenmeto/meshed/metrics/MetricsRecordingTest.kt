/*
 * Feeds DefaultMeshMetrics with sends, receives, drops, route timings, neighbours and topology,
 * then checks counts, averages, per-key caps, edges, Prometheus text and what reset keeps.
 * NetworkMetricsCollector is fed node snapshots, message outcomes and path uses, and the tests
 * check health callbacks, summary arithmetic, path ranking, export and clear. The last two tests
 * run the periodic collection thread. One waits on latches for a stale node's timeout mark and a
 * summary, and the other checks that stop ends the thread and start runs a new one.
 */
package pro.fenmeto.meshed.metrics

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** DefaultMeshMetrics on one node and NetworkMetricsCollector over several, fed as a user's code feeds them. */
class MetricsRecordingTest {

    @Test
    fun nodeMetricsCountAverageTopologyAndExport() {
        // With caps of two destinations and one drop reason, later keys past a cap still count in
        // the totals but get no entry of their own.
        val metrics = DefaultMeshMetrics("dev-a", maxDestinations = 2, maxDropReasons = 1)
        metrics.recordPacketSent("dev-b", 100)
        metrics.recordPacketSent("dev-c", 50)
        metrics.recordPacketSent("dev-d", 10) // over the destination cap: counted in totals only
        metrics.recordPacketReceived("dev-b", 40)
        metrics.recordPacketDropped("ttl")
        metrics.recordPacketDropped("ttl")
        metrics.recordPacketDropped("no-route") // over the reason cap
        // Two discovery times for dev-c, 20 and 40, are expected to average to 30.
        metrics.recordRouteDiscoveryTime("dev-c", 20)
        metrics.recordRouteDiscoveryTime("dev-c", 40)
        // Two route changes give the total of 2 checked below.
        metrics.recordRouteChange("dev-c", "dev-b", "dev-d")
        metrics.recordRouteChange("dev-c", "dev-d", "dev-b")
        // Latencies 30 and 50 for dev-b average to the expected 40.
        metrics.recordLatency("dev-b", 30)
        metrics.recordLatency("dev-b", 50)
        metrics.updateNeighbor("dev-b", rssi = -60)
        // dev-d is added and then removed, so only dev-b remains and the neighbour count is 1.
        metrics.updateNeighbor("dev-d")
        metrics.removeNeighbor("dev-d")
        metrics.updateTopology("dev-b", 1, "dev-b")
        metrics.updateTopology("dev-c", 3, "dev-b")
        // The entry with a null destination is expected to be ignored: two active routes, and an
        // average hop count of 2.0, which is (1 + 3) / 2.
        metrics.updateTopology(null, 9, "dev-x")

        val packets = metrics.getPacketStats()
        assertEquals(3, packets.sent)
        assertEquals(1, packets.received)
        assertEquals(3, packets.dropped)
        // 100 + 50 + 10 = 160, so bytes sent to the destination over the cap are still counted.
        assertEquals(160, packets.bytesSent)
        assertEquals(40, packets.bytesReceived)
        // Only ttl appears, since the one-reason cap leaves no room for no-route, yet all three
        // drops count toward dropped.
        assertEquals(mapOf("ttl" to 2L), packets.dropReasons)
        // The expected 1/3 matches 1 received packet over 3 sent.
        assertEquals(1.0 / 3, packets.deliveryRate, 1e-9)

        val routes = metrics.getRouteStats()
        assertEquals(2, routes.totalRouteChanges)
        assertEquals(mapOf("dev-c" to 30.0), routes.avgDiscoveryTimeMs)
        assertEquals(mapOf("dev-b" to 40.0), routes.avgLatencyMs)
        assertEquals(2, routes.activeRoutes)

        assertEquals(1, metrics.getNeighborCount())
        assertEquals(2.0, metrics.getAverageHopCount(), 0.0)
        val topology = metrics.getNetworkTopology()
        assertEquals("dev-a", topology.localNode)
        assertEquals(
            setOf(TopologyEdge("dev-a", "dev-b", 1), TopologyEdge("dev-b", "dev-c", 2)),
            topology.edges.toSet(),
        )
        // The size check catches duplicate edges that the set comparison above would hide.
        assertEquals(2, topology.edges.size)

        val text = metrics.exportPrometheus()
        // Each match ends with a newline, so a longer value that merely starts with the expected
        // digits would not pass.
        assertTrue(text.contains("mesh_packets_sent_total{device=\"dev-a\"} 3\n"))
        assertTrue(text.contains("mesh_neighbors_count{device=\"dev-a\"} 1\n"))
        assertTrue(text.contains("mesh_avg_hop_count{device=\"dev-a\"} 2.0\n"))
        assertTrue(text.contains("mesh_packets_dropped_by_reason{device=\"dev-a\",reason=\"ttl\"} 2\n"))

        // reset clears traffic and route timings but keeps neighbours and topology.
        metrics.reset()
        assertEquals(0, metrics.getPacketStats().sent)
        assertEquals(0, metrics.getRouteStats().totalRouteChanges)
        assertEquals(1, metrics.getNeighborCount())
        // Topology survives reset, so both routes still count as active.
        assertEquals(2, metrics.getRouteStats().activeRoutes)
    }

    @Test
    fun networkCollectorSummarisesHealthDeliveriesAndPaths() {
        val collector = NetworkMetricsCollector("dev-a")
        val unhealthy = mutableListOf<Pair<String, UnhealthyReason>>()
        collector.onNodeUnhealthy = { id, reason -> unhealthy += id to reason }

        // n1 drops 10 of 100 at 100 ms latency and has neighbours, so it stays healthy.
        collector.recordNodeMetrics("n1", NodeMetricSnapshot("n1", packetsSent = 100, packetsReceived = 90,
            packetsDropped = 10, bytesSent = 1000, neighborCount = 2, avgLatencyMs = 100.0, avgHopCount = 1.0,
            knownNodes = setOf("n2", "n3")))
        // n2 drops 40 of 100 and is expected to be flagged for its drop rate.
        collector.recordNodeMetrics("n2", NodeMetricSnapshot("n2", packetsSent = 100, packetsDropped = 40,
            neighborCount = 1, avgLatencyMs = 300.0, avgHopCount = 3.0, knownNodes = setOf("n1")))
        collector.recordNodeMetrics("n3", NodeMetricSnapshot("n3", packetsSent = 10, neighborCount = 0))
        // n3 has no neighbours and n4 has a 6000 ms latency, so each gets its own reason.
        collector.recordNodeMetrics("n4", NodeMetricSnapshot("n4", neighborCount = 1, avgLatencyMs = 6000.0))
        // A snapshot under a null id is expected to be ignored, which keeps nodeCount at 4 below.
        collector.recordNodeMetrics(null, NodeMetricSnapshot("ignored"))

        // The callbacks arrive in recording order, one per unhealthy node.
        assertEquals(
            listOf("n2" to UnhealthyReason.HIGH_DROP_RATE, "n3" to UnhealthyReason.NO_NEIGHBORS,
                "n4" to UnhealthyReason.HIGH_LATENCY),
            unhealthy,
        )
        assertTrue(collector.getNodeHealth("n1")!!.isHealthy)
        assertNull(collector.getNodeHealth("nobody"))

        collector.recordMessageSent("m1", "n2", 10)
        collector.recordMessageSent("m2", "n3", 10)
        collector.recordMessageSent("m3", "n3", 10)
        collector.recordMessageDelivered("m1", 100, 2)
        collector.recordMessageDelivered("m2", 300, 4)
        collector.recordMessageFailed("m3", "timeout")
        val delivery = collector.getDeliveryStatistics()
        // Of three messages, two are delivered and one fails: the rate is 2/3, mean latency (100 +
        // 300) / 2 = 200 and mean hops (2 + 4) / 2 = 3.
        assertEquals(DeliveryStats(2, 1, 0, 2.0 / 3, 200.0, 3.0, mapOf("timeout" to 1L)), delivery)

        val summary = collector.getNetworkSummary()
        assertEquals(4, summary.nodeCount)
        assertEquals(1, summary.healthyNodeCount)
        assertEquals(3, summary.unhealthyNodeCount)
        // 100 + 100 + 10 + 0 sent, and 10 + 40 dropped.
        assertEquals(210, summary.totalPacketsSent)
        assertEquals(50, summary.totalPacketsDropped)
        // The latency average covers only the three snapshots that set one, so n3 is left out.
        assertEquals((100.0 + 300.0 + 6000.0) / 3, summary.avgLatencyMs, 1e-9)
        assertEquals(2.0, summary.avgHopCount, 0.0)
        // The neighbour counts 2 + 1 + 0 + 1 give 4 links, and the known sets unite to n1, n2 and
        // n3.
        assertEquals(4, summary.totalNeighborLinks)
        assertEquals(3, summary.uniqueNodesDiscovered)
        assertEquals(2.0 / 3, summary.deliveryRate, 1e-9)

        // Paths: the best by success rate first; the worst only once tried five times.
        repeat(5) { collector.recordPathUsed("n3", "n1", 20L + it * 10, success = it != 0) }
        // Two successes give n2 a rate of 1.0, ranking it above n1; with only two uses it stays
        // off the worst list.
        repeat(2) { collector.recordPathUsed("n3", "n2", 50, success = true) }
        val path = collector.getPathStatistics("n3", "n1")!!
        assertEquals(PathStatistics("n3", "n1", 5, 4, 0.8, 45.0, 30, 60), path)
        assertEquals(listOf("n2", "n1"), collector.getTopPaths().map { it.nextHop })
        assertEquals(listOf(path), collector.getWorstPaths())
        assertNull(collector.getPathStatistics("n9", "n1"))

        val text = collector.exportNetworkPrometheus()
        assertTrue(text.contains("mesh_network_nodes_total 4\n"))
        assertTrue(text.contains("mesh_network_nodes_healthy 1\n"))
        // Health is exported as 0 for an unhealthy node and 1 for a healthy one.
        assertTrue(text.contains("mesh_node_health{node=\"n2\"} 0\n"))
        assertTrue(text.contains("mesh_node_health{node=\"n1\"} 1\n"))

        collector.clear()
        assertEquals(0, collector.getNetworkSummary().nodeCount)
        assertEquals(0, collector.getDeliveryStatistics().delivered)
    }

    @Test
    fun periodicCollectionRequestsMetricsAndMarksStaleNodes() {
        val collector = NetworkMetricsCollector("dev-a", collectionIntervalMs = 50)
        val requested = mutableSetOf<String>()
        val timedOut = CountDownLatch(1)
        val collected = CountDownLatch(1)
        // The callback runs on the collection thread while the test reads the set, so both sides
        // lock it.
        collector.onMetricsRequest = { synchronized(requested) { requested += it } }
        collector.onNodeUnhealthy = { id, reason -> if (id == "old" && reason == UnhealthyReason.TIMEOUT) timedOut.countDown() }
        collector.onMetricsCollected = { if (it.unhealthyNodeCount == 1) collected.countDown() }

        collector.recordNodeMetrics("fresh", NodeMetricSnapshot("fresh", neighborCount = 1))
        // A timestamp 200 seconds old makes this node stale.
        collector.recordNodeMetrics("old", NodeMetricSnapshot("old", timestamp = System.currentTimeMillis() - 200_000, neighborCount = 1))
        // Recording the snapshot does not judge staleness; only a collection pass marks the node
        // as timed out.
        assertTrue(collector.getNodeHealth("old")!!.isHealthy)

        collector.start()
        assertTrue(timedOut.await(5, TimeUnit.SECONDS))
        assertTrue(collected.await(5, TimeUnit.SECONDS))
        collector.stop()
        // A metrics request goes to every recorded node, stale or not.
        assertEquals(setOf("fresh", "old"), synchronized(requested) { requested.toSet() })
        assertFalse(collector.getNodeHealth("old")!!.isHealthy)
        assertEquals(UnhealthyReason.TIMEOUT, collector.getNodeHealth("old")!!.unhealthyReason)
    }

    @Test
    fun stopEndsTheCollectionThreadAndStartRunsAgain() {
        val collector = NetworkMetricsCollector("dev-a", collectionIntervalMs = 20)
        var thread: Thread? = null
        // The latch is a var so it can be replaced before the restart, letting the second run
        // count down a fresh one.
        var runs = CountDownLatch(1)
        collector.onMetricsCollected = { thread = Thread.currentThread(); runs.countDown() }

        collector.start()
        assertTrue(runs.await(5, TimeUnit.SECONDS))
        collector.stop()
        // Joining the captured collection thread shows that stop ends it instead of leaving it
        // running.
        thread!!.join(5_000)
        assertFalse(thread!!.isAlive)

        runs = CountDownLatch(1)
        collector.start()
        assertTrue(runs.await(5, TimeUnit.SECONDS))
        collector.stop()
    }
}
