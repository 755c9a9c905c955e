package pro.fenmeto.meshed.cluster

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.flooding.FloodingRouter
import pro.fenmeto.meshed.routing.hierarchical.HierarchicalRouter

/**
 * Cluster formation and election (job 36) and hierarchical routing (job 18): every node runs a
 * HierarchicalRouter over its own ClusterManager, joined as MeshNetwork joins a router (start with a
 * broadcaster, updateNeighbor for the linked nodes, every arriving packet through route). The test
 * plays only the radio between the nodes. Robolectric hosts android.util.Log, which MeshLogger writes to.
 */
@RunWith(RobolectricTestRunner::class)
class ClusterHierarchicalRoutingTest {

    /** The radio: a broadcast reaches the linked nodes, a unicast the named node when linked. */
    private class Radio(private val links: Map<String, Set<String>>) {
        val routers = ConcurrentHashMap<String, Router>()
        private val air = Executors.newSingleThreadExecutor()

        fun send(from: String, packet: Packet, to: String?) {
            val reach = links[from].orEmpty()
            (if (to == null) reach else reach.filter { it == to }).forEach { node -> air.execute { receive(node, packet) } }
        }

        // What MeshNetwork.handleIncomingPacket does with an arriving packet
        private fun receive(node: String, packet: Packet) {
            when (val decision = routers.getValue(node).route(packet)) {
                is RoutingDecision.Forward -> send(node, packet.decrementTtl(), decision.nextHop)
                else -> {}
            }
        }

        // What MeshNetwork's init and start do with its router
        fun start(node: String, router: Router) {
            val sendControl = { p: Packet -> send(node, p, p.destination.takeUnless { p.isBroadcast }) }
            routers[node] = router
            router.setEventListener(object : RouterEventListener {
                override fun onControlPacketSent(packet: Packet) = sendControl(packet)
            })
            router.start(sendControl)
            links[node].orEmpty().forEach { router.updateNeighbor(it, 1) }
        }

        fun close() {
            routers.values.forEach { it.stop() }
            air.shutdownNow()
            air.awaitTermination(1, TimeUnit.SECONDS)
        }
    }

    private val config = ClusterConfig(
        minClusterSize = 1,
        electionTimeout = 300,
        heartbeatInterval = 100,
        helloInterval = 100,
        memberTimeout = 5_000,
        formationDelay = 50,
    )
    private var radio: Radio? = null

    @After
    fun tearDown() {
        radio?.close()
    }

    /** Each node's formation delay is 300 ms longer than the one before it in [links], so they join or form in that order. */
    private fun startNodes(links: Map<String, Set<String>>, battery: Map<String, Float>): Map<String, Pair<ClusterManager, HierarchicalRouter>> {
        val r = Radio(links).also { radio = it }
        return links.keys.associateWith { id ->
            val delay = 300L * (links.keys.indexOf(id) + 1)
            val manager = ClusterManager(id, config.copy(formationDelay = delay), batteryLevelProvider = { battery[id] ?: 1f })
            val router = HierarchicalRouter(id, manager, FloodingRouter(id), FloodingRouter(id))
            r.start(id, router)
            manager to router
        }
    }

    private suspend fun eventually(what: String, check: () -> Boolean) {
        withTimeout(5_000) { while (!check()) delay(10) }
        assertTrue(what, check())
    }

    private suspend fun formCluster(head: ClusterManager): String {
        head.initiateClusterFormation()
        return withTimeout(5_000) { head.clusterId.first { it != null } }!!
    }

    private suspend fun join(member: ClusterManager, clusterId: String) {
        eventually("the announcement of $clusterId arrives") { member.getKnownClusters().any { it.clusterId == clusterId } }
        member.joinCluster(clusterId)
        withTimeout(5_000) { member.clusterId.first { it == clusterId } }
        // The join is applied once the member is ACTIVE too (the cluster id is set just before)
        withTimeout(5_000) { member.state.first { it == ClusterState.ACTIVE } }
    }

    @Test
    fun startedNodesJoinAClusterTheyHeardOfOrFormOne() = runBlocking {
        val links = mapOf("A" to setOf("B"), "B" to setOf("A", "C"), "C" to setOf("B", "D"), "D" to setOf("C"))
        val (a, b, c, d) = startNodes(links, emptyMap()).values.map { it.first }

        // A hears of no cluster and forms one, B joins it; C hears of none (B is no head) and forms one, D joins it
        withTimeout(5_000) { d.state.first { it == ClusterState.ACTIVE } }
        assertEquals(listOf(true, false, true, false), listOf(a, b, c, d).map { it.isClusterHead.value })
        assertEquals(listOf(a.clusterId.value, c.clusterId.value), listOf(b.clusterId.value, d.clusterId.value))
        assertEquals(setOf("A", "B") to setOf("C", "D"), a.clusterMembers.value to c.clusterMembers.value)
    }

    @Test
    fun clusterFormsTakesMembersAndElectsTheHeaviestWhenTheHeadLeaves() = runBlocking {
        val all = setOf("A", "B", "C", "D")
        val nodes = startNodes(all.associateWith { all - it }, mapOf("A" to 0.2f, "B" to 0.9f, "C" to 0.5f, "D" to 0.1f))
        val (a, b, c, d) = all.sorted().map { nodes.getValue(it).first }

        val x = formCluster(a)
        // The cluster id is set just before the head flag
        withTimeout(5_000) { a.isClusterHead.first { it } }
        eventually("the members hear A as head of $x") {
            listOf(b, c, d).all { m -> m.getKnownClusters().any { it.clusterId == x && it.headId == "A" } }
        }
        listOf(b, c, d).forEach { join(it, x) }
        withTimeout(5_000) { a.clusterMembers.first { it == all } }

        // A member leaves: the head drops it
        d.leaveCluster()
        withTimeout(5_000) { a.clusterMembers.first { it == setOf("A", "B", "C") } }
        assertEquals(ClusterState.IDLE, withTimeout(5_000) { d.state.first { it == ClusterState.IDLE } })

        // The head leaves: B (battery 0.9) outweighs C (0.5) and is elected and announced
        val winners = ConcurrentHashMap.newKeySet<String>()
        c.onElectionCompleted = { winners.add(it) }
        a.leaveCluster()
        withTimeout(5_000) { b.isClusterHead.first { it } }
        withTimeout(5_000) { b.clusterMembers.first { it == setOf("B", "C") } }
        assertTrue(b.calculateWeight() > c.calculateWeight())
        withTimeout(5_000) { a.state.first { it == ClusterState.IDLE } }
        // A's leave notice comes after the result: no further vote unseats B
        delay(3 * config.electionTimeout)
        assertTrue(b.isClusterHead.value)
        assertFalse(c.isClusterHead.value)
        assertEquals(setOf("B"), winners)
        assertEquals(x, c.clusterId.value)
        assertEquals("B", c.getKnownClusters().single { it.clusterId == x }.headId)
    }

    @Test
    fun aMergingHeadHandsItsMembersToTheAcceptingCluster() = runBlocking {
        // A forms X and B joins it; D, out of range, forms Y; then D comes in range and announces Y
        val links = listOf("A", "B", "D").associateWith { ConcurrentHashMap.newKeySet<String>() }
        links.getValue("A").add("B")
        links.getValue("B").add("A")
        val nodes = startNodes(links, emptyMap())
        val (a, b, d) = listOf("A", "B", "D").map { nodes.getValue(it).first }
        withTimeout(5_000) { d.isClusterHead.first { it } }
        withTimeout(5_000) { a.clusterMembers.first { it == setOf("A", "B") } }
        listOf("A", "B").forEach { links.getValue(it).add("D"); links.getValue("D").add(it) }
        d.announceAsClusterHead()
        val y = d.clusterId.value!!
        eventually("A hears of $y") { a.getKnownClusters().any { it.clusterId == y } }

        // X merges into Y: A and B become members of Y
        a.mergeWithCluster(y)
        withTimeout(5_000) { d.clusterMembers.first { it == setOf("A", "B", "D") } }
        listOf(a, b).forEach { m -> withTimeout(5_000) { m.clusterId.first { it == y } } }
        assertFalse(a.isClusterHead.value)
    }

    @Test
    fun aVoteHeardRightAfterTheElectionStartIsCounted() = runBlocking {
        val m = ClusterManager("M", config)
        fun control(from: String, vararg parts: ByteArray) = Packet(source = from, destination = "broadcast", payload = parts.reduce(ByteArray::plus), type = PacketType.CONTROL)
        val x = "cluster-x".toByteArray()
        // M joins H's cluster
        m.handleIncomingPacket(control("H", byteArrayOf(0x02, x.size.toByte()), x, ByteArray(12)))
        m.joinCluster("cluster-x")
        withTimeout(5_000) { m.state.first { it == ClusterState.JOINING } }
        m.handleIncomingPacket(control("H", byteArrayOf(0x04, x.size.toByte()), x))
        withTimeout(5_000) { m.state.first { it == ClusterState.ACTIVE } }

        // On one thread: the election start, V's vote (weight 0), and the result that names M
        val election = "election-of-cluster-x".toByteArray()
        listOf(
            control("H", byteArrayOf(0x07, election.size.toByte()), election),
            control("V", byteArrayOf(0x08), ByteArray(8)),
            control("H", byteArrayOf(0x09, 1), "M".toByteArray()),
        ).forEach(m::handleIncomingPacket)
        eventually("M heads the cluster with the voter") { m.isClusterHead.value && m.clusterMembers.value == setOf("M", "V") }
        m.stop()
    }

    @Test
    fun packetsGoIntraClusterOrThroughTheGatewayOfTheOtherCluster() = runBlocking {
        // Cluster X = {A head, B}; cluster Y = {D head, E}; B hears D, so B is X's gateway to Y
        val links = mapOf("A" to setOf("B"), "B" to setOf("A", "D"), "D" to setOf("B", "E"), "E" to setOf("D"))
        val nodes = startNodes(links, emptyMap())
        val (a, b, d, e) = listOf("A", "B", "D", "E").map { nodes.getValue(it).first }
        val x = formCluster(a)
        val y = formCluster(d)
        join(b, x)
        join(e, y)
        eventually("A learns its gateway") { a.getGatewayNodes() == listOf("B") }

        val clusters = mapOf("A" to x, "B" to x, "D" to y, "E" to y)
        nodes.values.forEach { (_, router) -> clusters.forEach { (node, cluster) -> router.registerNodeCluster(node, cluster) } }
        val routerA = nodes.getValue("A").second
        val intra = mutableListOf<String>()
        val inter = mutableListOf<String>()
        routerA.onIntraClusterRoute = { _, hop -> intra.add(hop) }
        routerA.onInterClusterRoute = { _, hop -> inter.add(hop) }

        // Own cluster: the intra-cluster router (flooding) forwards to all neighbours
        assertEquals(RoutingDecision.Forward(null), routerA.route(Packet(source = "Z", destination = "B", payload = byteArrayOf(1))))
        assertEquals(listOf("broadcast"), intra)
        // Other cluster: through the gateway
        assertEquals(RoutingDecision.Forward("B"), routerA.route(Packet(source = "Z", destination = "E", payload = byteArrayOf(2))))
        assertEquals(listOf("B"), inter)
        // A member that knows no gateway to X hands the packet to its head; the head with none uses the inter-cluster router
        assertEquals(RoutingDecision.Forward("D"), nodes.getValue("E").second.route(Packet(source = "Z", destination = "A", payload = byteArrayOf(3))))
        assertEquals(RoutingDecision.Forward(null), nodes.getValue("D").second.route(Packet(source = "Z", destination = "A", payload = byteArrayOf(4))))
        // Own packets are delivered; cluster traffic never reaches the application
        assertEquals(RoutingDecision.Deliver, routerA.route(Packet(source = "E", destination = "A", payload = byteArrayOf(5))))
    }
}
