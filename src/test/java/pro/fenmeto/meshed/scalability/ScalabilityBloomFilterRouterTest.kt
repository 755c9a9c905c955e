package pro.fenmeto.meshed.scalability

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.transport.Transport

/**
 * BloomFilterRouter (job 22) on four nodes A - B - C - D, each built on its own transport. The test
 * plays the radio (a transport that hands a packet to the node in range) and the user's glue that
 * routes what arrives and sends a Forward on.
 */
class ScalabilityBloomFilterRouterTest {

    private val range = mapOf("A" to setOf("B"), "B" to setOf("A", "C"), "C" to setOf("B", "D"), "D" to setOf("C"))
    private val transports = mutableMapOf<String, RadioTransport>()
    private val delivered = CopyOnWriteArrayList<Pair<String, Packet>>()
    private val forwards = CopyOnWriteArrayList<Pair<String, String?>>()

    /** The radio as one node's transport: a packet goes to the named node in range, or to all in range. */
    private inner class RadioTransport(val id: String) : Transport {
        private var listener: (Packet) -> Unit = {}
        override val state = ConnectionState.CONNECTED
        override val transportType: String? = "radio"
        override val isInternetCapable = false
        override fun start() {}
        override fun stop() {}
        override fun send(packet: Packet, nodeId: String?) {
            range.getValue(id).filter { nodeId == null || it == nodeId }.forEach { transports.getValue(it).listener(packet) }
        }
        override fun getDiscoveredNodes(): List<Node> = emptyList()
        override fun setPacketListener(listener: (Packet) -> Unit) {
            this.listener = listener
        }
        override fun setStateListener(listener: (ConnectionState) -> Unit) {}
    }

    private val routers = range.keys.associateWith { id ->
        val transport = RadioTransport(id).also { transports[id] = it }
        BloomFilterRouter(transport, id).also { router ->
            transport.setPacketListener { packet ->
                when (val decision = router.route(packet)) {
                    is RoutingDecision.Deliver -> delivered.add(id to packet)
                    is RoutingDecision.Forward -> {
                        forwards.add(id to decision.nextHop)
                        transport.send(packet.decrementTtl(), decision.nextHop)
                    }
                    is RoutingDecision.Drop -> {}
                }
            }
            range.getValue(id).forEach { router.updateNeighbor(it, 1) }
        }
    }

    @Test
    fun routesByNeighborsAndTheirFiltersAndDropsDuplicates() = runBlocking {
        val (a, b, c) = listOf("A", "B", "C").map { routers.getValue(it) }

        // Own packets are delivered, a repeat of the same packet is dropped
        val toB = Packet(source = "A", destination = "B", payload = byteArrayOf(1))
        assertEquals(RoutingDecision.Deliver, b.route(toB))
        assertEquals(RoutingDecision.Drop("Duplicate packet"), b.route(toB))
        // A direct neighbor is the next hop; A knows nothing of C yet and floods
        assertEquals(RoutingDecision.Forward("C"), b.route(Packet(source = "A", destination = "C", payload = byteArrayOf(2))))
        assertEquals(RoutingDecision.Forward(null), a.route(Packet(source = "Z", destination = "C", payload = byteArrayOf(3))))
        assertEquals(RoutingDecision.Drop("TTL expired"), a.route(Packet(source = "Z", destination = "C", payload = byteArrayOf(4), ttl = 0)))

        // B's filter (its neighbors A and C) reaches A and C
        b.synchronizeFilters()
        assertTrue(a.isNodeReachable("C"))
        assertEquals(1, a.getStats()["neighborFilters"])
        assertEquals(1, c.getStats()["neighborFilters"])

        // Now A sends what is for C to B, which hands it to C
        transports.getValue("B").send(Packet(source = "Z", destination = "C", payload = byteArrayOf(5)), "A")
        assertEquals(listOf("A" to "B", "B" to "C"), forwards)
        assertEquals(listOf(byteArrayOf(5).toList()), delivered.filter { it.first == "C" }.map { it.second.payload.toList() })
        assertEquals("B", a.getRoutingTable().getRoute("C")?.nextHop)
    }

    @Test
    fun filtersMakeNodesBeyondTwoHopsKnownAndEveryMessageArrives() = runBlocking {
        val nodes = listOf("A", "B", "C", "D").map { routers.getValue(it) }
        // D reaches four nodes two hops from it
        val beyond = listOf("E", "F", "G", "H").onEach { nodes[3].addReachableNode(it, 2) }

        // Each round every node sends its filter to its neighbors; from the third on A knows D and beyond, every time
        repeat(10) { round ->
            nodes.forEach { it.synchronizeFilters() }
            if (round >= 2) assertTrue("round $round", (listOf("D") + beyond).all { nodes[0].isNodeReachable(it) })
        }

        // Two messages with the same text go from A along the filters to D, and both arrive
        repeat(2) { transports.getValue("B").send(Packet(source = "Z", destination = "D", payload = "same".toByteArray()), "A") }
        assertEquals(List(2) { listOf("A" to "B", "B" to "C", "C" to "D") }.flatten(), forwards)
        assertEquals(2, delivered.count { it.first == "D" })
    }
}
