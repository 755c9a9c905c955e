package pro.fenmeto.meshed.routing

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.multipath.LoadBalanceStrategy
import pro.fenmeto.meshed.routing.multipath.MultipathRouter
import pro.fenmeto.meshed.routing.qos.QosRouter
import pro.fenmeto.meshed.routing.qos.TrafficClass
import pro.fenmeto.meshed.routing.sprayandwait.SprayAndWaitRouter

/**
 * Multipath, QoS and spray-and-wait routers (jobs 19-21) on a few nodes, each joined as MeshNetwork
 * joins its router (event listener, start, updateNeighbor for the nodes in range, every arriving
 * packet through route, a Forward sent on with one TTL less), and the async adapter (job 23). The
 * test plays only the radio. Robolectric hosts android.util.Log (MeshLogger) and the JSON/Base64
 * of the bundle files.
 */
@RunWith(RobolectricTestRunner::class)
class RoutingRouterSetTest {

    /** The radio: a broadcast reaches the nodes in range, a unicast the named node when in range. */
    private class Radio(vararg links: Pair<String, String>) {
        private val range = ConcurrentHashMap<String, MutableSet<String>>()
        val routers = ConcurrentHashMap<String, Router>()
        val delivered = CopyOnWriteArrayList<Pair<String, Packet>>()
        val forwards = CopyOnWriteArrayList<Pair<String, String?>>()
        private val air = Executors.newSingleThreadExecutor()

        init {
            links.forEach { (a, b) -> link(a, b) }
        }

        private fun link(a: String, b: String) {
            range.getOrPut(a) { ConcurrentHashMap.newKeySet() }.add(b)
            range.getOrPut(b) { ConcurrentHashMap.newKeySet() }.add(a)
        }

        fun send(from: String, packet: Packet, to: String?) {
            val reach = range[from].orEmpty()
            (if (to == null) reach else reach.filter { it == to }).forEach { node -> air.execute { receive(node, packet) } }
        }

        // MeshNetwork.handleIncomingPacket
        private fun receive(node: String, packet: Packet) {
            when (val decision = routers.getValue(node).route(packet)) {
                is RoutingDecision.Deliver -> delivered.add(node to packet)
                is RoutingDecision.Forward -> {
                    forwards.add(node to decision.nextHop)
                    send(node, packet.decrementTtl(), decision.nextHop)
                }
                is RoutingDecision.Drop -> {}
            }
        }

        // MeshNetwork's init and start
        fun start(node: String, router: Router) {
            val sendControl = { p: Packet -> send(node, p, p.destination.takeUnless { p.isBroadcast }) }
            routers[node] = router
            router.setEventListener(object : RouterEventListener {
                override fun onControlPacketSent(packet: Packet) = sendControl(packet)
            })
            router.start(sendControl)
            range[node].orEmpty().forEach { router.updateNeighbor(it, 1) }
        }

        // MeshNetwork.sendMessage (no encryption): to the router's next hop, or to every neighbor
        fun sendMessage(from: String, payload: ByteArray, destination: String): Packet {
            val packet = Packet(source = from, destination = destination, payload = payload)
            send(from, packet, routers.getValue(from).getRoutingTable().getRoute(destination)?.nextHop)
            return packet
        }

        // Two nodes come in range: each one's discovered nodes, and so its router's neighbors, grow
        fun meet(a: String, b: String) {
            link(a, b)
            routers[a]?.updateNeighbor(b, 1)
            routers[b]?.updateNeighbor(a, 1)
        }

        fun close() {
            routers.values.forEach { it.stop() }
            air.shutdownNow()
            air.awaitTermination(1, TimeUnit.SECONDS)
        }
    }

    @get:Rule
    val folder = TemporaryFolder()

    private var radio: Radio? = null

    @After
    fun tearDown() {
        radio?.close()
    }

    private fun radio(vararg links: Pair<String, String>) = Radio(*links).also { radio = it }

    private suspend fun eventually(what: String, check: () -> Boolean) {
        withTimeout(5_000) { while (!check()) delay(10) }
        assertTrue(what, check())
    }

    @Test
    fun multipathSpreadsOverItsPathsAndFollowsTheirQuality() = runBlocking {
        // S - R, R - P1 - X, R - P2 - X
        val radio = radio("S" to "R", "R" to "P1", "R" to "P2", "P1" to "X", "P2" to "X")
        val routers = listOf("S", "R", "P1", "P2", "X").associateWith { MultipathRouter(it) }
        val r = routers.getValue("R")
        r.loadBalanceStrategy = LoadBalanceStrategy.ROUND_ROBIN
        routers.forEach { (id, router) -> radio.start(id, router) }
        // Paths beyond the neighbors come from the user; those to neighbors from the neighbor updates
        routers.getValue("S").addPath("X", "R", 3)
        r.addPath("X", "P1", 2)
        r.addPath("X", "P2", 2)
        assertEquals(listOf("P1"), r.getPaths("P1").map { it.nextHop })

        suspend fun sendToX(count: Int): List<String?> {
            radio.forwards.clear()
            val before = radio.delivered.size
            repeat(count) { radio.sendMessage("S", byteArrayOf(it.toByte()), "X") }
            eventually("$count packets reach X") { radio.delivered.size == before + count }
            assertTrue(radio.delivered.all { it.first == "X" })
            return radio.forwards.filter { it.first == "R" }.map { it.second }
        }

        // Round robin alternates the two paths
        assertEquals(listOf("P1", "P2", "P1", "P2"), sendToX(4))
        // Best path follows the reported quality
        r.loadBalanceStrategy = LoadBalanceStrategy.BEST_PATH
        repeat(2) { r.updatePathQuality("X", "P1", 400, success = false) }
        r.updatePathQuality("X", "P2", 20, success = true)
        assertEquals(listOf("P2", "P2"), sendToX(2))
        repeat(3) { r.updatePathQuality("X", "P2", 400, success = false) }
        repeat(3) { r.updatePathQuality("X", "P1", 10, success = true) }
        assertEquals(listOf("P1"), sendToX(1))

        // Disjoint paths: one per next hop; a lost neighbor takes its paths with it
        r.addPath("X", "S", 4)
        assertEquals(setOf("P1", "P2", "S"), r.findDisjointPaths("X").map { it.nextHop }.toSet())
        r.removeNeighbor("P1")
        assertEquals(setOf("P2", "S"), r.getPaths("X").map { it.nextHop }.toSet())
        // With no path at all the packet goes on to every neighbor, as the sender does
        assertEquals(RoutingDecision.Forward(null), r.route(Packet(source = "S", destination = "Q", payload = byteArrayOf())))
    }

    @Test
    fun qosQueuesByClassAndPicksThePathTheClassNeeds() = runBlocking {
        val radio = radio("S" to "R", "R" to "P1", "R" to "P2", "P1" to "X", "P2" to "X")
        val routers = listOf("S", "R", "P1", "P2", "X").associateWith { QosRouter(it) }
        routers.forEach { (id, router) -> radio.start(id, router) }
        val r = routers.getValue("R")
        routers.getValue("S").addPath("X", "R", 3)
        // P1 is fast but lossy, P2 slow but reliable
        r.addPath("X", "P1", 2, latencyMs = 30, packetLossRate = 0.15)
        r.addPath("X", "P2", 2, latencyMs = 500, packetLossRate = 0.01)

        // Classification by payload size
        fun packet(size: Int) = Packet(source = "S", destination = "X", payload = ByteArray(size))
        assertEquals(TrafficClass.INTERACTIVE, r.classifyTraffic(packet(10)))
        assertEquals(TrafficClass.BULK, r.classifyTraffic(packet(100)))
        assertEquals(TrafficClass.BEST_EFFORT, r.classifyTraffic(packet(500)))
        assertEquals(TrafficClass.BACKGROUND, r.classifyTraffic(packet(2000)))
        r.customClassifier = { TrafficClass.REALTIME }
        assertEquals(TrafficClass.REALTIME, r.classifyTraffic(packet(2000)))
        r.customClassifier = null

        // Small (interactive) traffic: no path meets 200 ms and 5% loss, so the best scoring one (P1);
        // bulk traffic: only P2 keeps loss under 10%
        radio.sendMessage("S", ByteArray(10), "X")
        radio.sendMessage("S", ByteArray(100), "X")
        eventually("both packets reach X") { radio.delivered.count { it.first == "X" } == 2 }
        assertEquals(listOf("P1", "P2"), radio.forwards.filter { it.first == "R" }.map { it.second })
        // Background traffic whose only path loses too much is dropped, not sent
        r.addPath("Y", "P1", 2, packetLossRate = 0.5)
        val dropped = mutableListOf<String>()
        r.onPacketDropped = { _, reason -> dropped.add(reason) }
        assertEquals(
            RoutingDecision.Drop("No path meets QoS requirements for BACKGROUND"),
            r.route(Packet(source = "S", destination = "Y", payload = ByteArray(2000))),
        )

        // The priority queue serves the higher class first and drops what waited past its class's latency
        assertTrue(r.enqueuePacket(packet(500)))
        assertTrue(r.enqueuePacket(packet(100)))
        assertTrue(r.enqueuePacket(packet(1), TrafficClass.REALTIME))
        assertTrue(r.enqueuePacket(packet(10)))
        delay(TrafficClass.REALTIME.maxLatencyMs + 30)
        assertEquals(
            listOf(TrafficClass.INTERACTIVE, TrafficClass.BULK, TrafficClass.BEST_EFFORT),
            generateSequence { r.dequeuePacket()?.trafficClass }.toList(),
        )
        assertEquals(listOf("No path meets QoS requirements for BACKGROUND", "Expired in queue"), dropped)
        assertEquals(0, r.getTotalQueuedPackets())
    }

    @Test
    fun sprayAndWaitSpraysWaitsAndHandsOverWhenTheDestinationIsMet() = runBlocking {
        val radio = radio("S" to "R")
        val routers = listOf("S", "R", "N", "D").associateWith { SprayAndWaitRouter(it, maxCopies = 8) }
        routers.forEach { (id, router) -> radio.start(id, router) }
        val (r, n, d) = listOf("R", "N", "D").map { routers.getValue(it) }

        // S sends a bundle for D, which it has no route to: R gets it and stores it with all its copies
        val bundle = radio.sendMessage("S", "hello".toByteArray(), "D")
        eventually("R stores the bundle") { r.getPacketCopies(bundle.id) == 8 }
        // R meets N and S sends the bundle again: each time a holder sees it again it keeps half and
        // sprays, so R and N pass it back and forth (R 8-4-2-1, N 8-4) until R waits with one
        // and the TTL has run out
        radio.meet("R", "N")
        radio.send("S", bundle, "R")
        eventually("R waits with one copy") { r.getPacketCopies(bundle.id) == 1 && n.getPacketCopies(bundle.id) == 4 }
        assertTrue(radio.delivered.isEmpty())
        assertEquals(RoutingDecision.Drop("Wait phase: no direct route to destination"), r.route(bundle))

        // The split rule for a handed-on copy: of 5, give 2 and keep 3
        val spare = Packet(source = "S", destination = "Q", payload = byteArrayOf(1))
        r.receiveSprayedPacket(spare, 5)
        assertEquals(spare, r.sprayToNeighbor(spare.id, "N"))
        assertEquals(3, r.getPacketCopies(spare.id))

        // R meets D: the waiting bundle is handed over and delivered, once
        radio.meet("R", "D")
        eventually("D gets the bundle") { radio.delivered.any { it.first == "D" && it.second.id == bundle.id } }
        radio.meet("N", "D")
        eventually("N hands its copy over too") { n.getPacketCopies(bundle.id) == 0 }
        delay(100)
        assertEquals(1, radio.delivered.count { it.first == "D" })
        assertEquals(0, r.getPacketCopies(bundle.id))

        // Bundles persist: another router with R's id loads R's stored ones and delivered marks
        val file = folder.newFile("bundles.json")
        assertTrue(r.saveBundles(file))
        val restored = SprayAndWaitRouter("R")
        assertTrue(restored.loadBundles(file))
        assertEquals(listOf(spare.id), restored.getStoredPackets().map { it.id })
        assertEquals(3, restored.getPacketCopies(spare.id))
        assertEquals(RoutingDecision.Drop("Already delivered"), restored.route(bundle))
        assertTrue(SprayAndWaitRouter("other").apply { loadBundles(file) }.getStoredPackets().isEmpty())
    }

    @Test
    fun sprayAndWaitDropsAnExpiredPacket() = runBlocking {
        val radio = radio("S" to "R", "R" to "N")
        listOf("S", "R", "N").forEach { radio.start(it, SprayAndWaitRouter(it)) }
        // R gets a packet with one hop left and sprays it on with none left: N neither keeps nor sprays it
        radio.send("S", Packet(source = "S", destination = "D", payload = byteArrayOf(1), ttl = 1), "R")
        eventually("R sprays") { radio.forwards.isNotEmpty() }
        delay(200)
        assertEquals(listOf("R" to null), radio.forwards)
    }

    @Test
    fun asyncAdapterRoutesAsTheWrappedRouter() = runBlocking {
        val router = MultipathRouter("A")
        val async = router.asAsync()
        async.updateNeighborAsync("B", 1)
        val toB = Packet(source = "C", destination = "B", payload = byteArrayOf(1))
        assertEquals(RoutingDecision.Forward("B"), async.routeAsync(toB))
        assertEquals(router.route(toB), async.routeAsync(toB))
        assertEquals(RoutingDecision.Deliver, async.routeAsync(Packet(source = "C", destination = "A", payload = byteArrayOf())))
        assertEquals(router.getRoutingTable().routes.map { it.destination }, async.getRoutingTableAsync().routes.map { it.destination })
        async.removeNeighborAsync("B")
        assertEquals(RoutingDecision.Forward(null), async.routeAsync(toB))
        assertNull(router.getRoutingTable().getRoute("B"))
        assertTrue(async.unwrap() === router)
    }
}
