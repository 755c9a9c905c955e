/*
 * Tests two DHTs. The first is KademliaDht nodes that query each other through RequestResponse,
 * where each node's send lambda hands bytes to the peer's handleIncomingMessage on a background
 * scope after 2 ms. The second is the single-node KademliaDHT table with its own store, lookup and
 * bridge records. Both are checked against sha1 and closer, which rank ids by the XOR distance of
 * their SHA-1 hashes to a target. Nodes are kept in maps by id so that tearDown can shut down the
 * DHTs, then the RPCs, then cancel the scope.
 */
package pro.fenmeto.meshed.application

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.application.dht.KademliaDht
import pro.fenmeto.meshed.application.dht.KademliaDht.DhtEvent
import pro.fenmeto.meshed.application.rpc.RequestResponse
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.dht.KademliaDHT
import pro.fenmeto.meshed.routing.flooding.FloodingRouter

/**
 * SHA-1 of the string's UTF-8 bytes, the hash that expected orderings are built from.
 */
private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())

/** Unsigned big-endian comparison of the XOR distances of [a] and [b] to [target]. */
private fun closer(target: ByteArray, a: ByteArray, b: ByteArray): Int {
    for (i in target.indices) {
        // The first byte that differs decides. Bytes are masked to 0..255 so that 0x80 counts as
        // 128; for example, distances 0x01 and 0x10 give -15, so a sorts first.
        val d = ((a[i].toInt() xor target[i].toInt()) and 0xFF) - ((b[i].toInt() xor target[i].toInt()) and 0xFF)
        if (d != 0) return d
    }
    return 0
}

/**
 * KademliaDht over RequestResponse on three nodes (the test plays the radio between the
 * RequestResponse instances), and the local dht/KademliaDHT table.
 */
class AppDhtTest {
    /**
     * SupervisorJob keeps one failed delivery from cancelling the others.
     */
    private val radio = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val rpcs = ConcurrentHashMap<String, RequestResponse>()
    private val dhts = ConcurrentHashMap<String, KademliaDht>()

    @After
    fun tearDown() {
        dhts.values.forEach { it.shutdown() }
        rpcs.values.forEach { it.shutdown() }
        radio.cancel()
    }

    private fun node(id: String): KademliaDht {
        // A destination with no registered RequestResponse drops the message.
        val rpc = RequestResponse(FloodingRouter(id), id) { bytes, destination ->
            rpcs[destination]?.let { peer ->
                radio.launch { delay(2); peer.handleIncomingMessage(Packet(source = id, destination = destination, payload = bytes)) }
            }
        }
        rpcs[id] = rpc
        return KademliaDht(FloodingRouter(id), rpc, id).also { dhts[id] = it }
    }

    @Test
    fun storeOnOneNodeIsFoundFromAnotherAndFindNodeSortsByXorDistance() = runBlocking {
        val a = node("A"); val b = node("B"); val c = node("C")
        a.bootstrap(listOf("B"))
        a.store("color", "blue".toByteArray()) // kept on A and sent to B by STORE

        c.bootstrap(listOf("B")) // C knows only B
        // Bootstrapped from B alone, C's table holds one node.
        assertEquals(1, c.getStats()["totalNodes"])
        val events = CopyOnWriteArrayList<DhtEvent>()
        // The collector starts before the lookups, so no event from them is missed.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) { c.eventFlow.toList(events) }
        // C knows only B, so the value must come from B, which holds it through A's STORE.
        assertArrayEquals("blue".toByteArray(), withTimeout(5_000) { c.findValue("color") })
        assertNull(withTimeout(5_000) { c.findValue("size") })
        withTimeout(5_000) { while (events.none { it is DhtEvent.ValueNotFound }) delay(10) }
        watcher.cancel()
        // The found event names B as the node that answered.
        assertTrue(events.contains(DhtEvent.ValueFound("color", "B")))
        assertTrue(events.contains(DhtEvent.ValueNotFound("size")))

        // A learns C, and B through C's answer; findNode orders them by XOR distance to the key's
        // hash. Parallel queries each get their answer (no 5 s RPC timeout).
        withTimeout(3_000) {
            a.bootstrap(listOf("C"))
            // The table holds B and C, with no second entry for B.
            assertEquals(2, a.getStats()["totalNodes"])
            for (key in listOf("k1", "k2", "k3", "k4", "k5", "k6")) {
                val found = a.findNode(key).map { it.deviceId }
                val target = sha1(key)
                // expected orders B and C by closer on their hashes, and findNode must match it
                // for each of the six keys.
                val expected = listOf("B", "C").sortedWith { x, y -> closer(target, sha1(x), sha1(y)) }
                assertEquals(key, expected, found)
            }
        }
    }

    @Test
    fun localTableKeepsClosestNodesValuesAndBridges() {
        // alpha = 2 is the number of nodes findValue returns for a missing key, as asserted below.
        val dht = KademliaDHT("self", alpha = 2)
        val ids = (0 until 10).map { "node-$it" }
        ids.forEach { dht.addNode(KademliaDHT.DhtNode(it, "addr-$it")) }
        // Re-adding node-3 replaces its address instead of adding an 11th node.
        dht.addNode(KademliaDHT.DhtNode("node-3", "moved"))
        assertEquals(10, dht.getNodeCount())
        assertEquals("moved", dht.getAllNodes().single { it.id == "node-3" }.address)

        // Closest by XOR distance of the first 64 bits of the hashes, read unsigned
        val target = sha1("target")
        val expected = ids.sortedWith { x, y -> closer(target, sha1(x), sha1(y)) }
        assertEquals(expected, dht.findClosestNodes("target").map { it.id })
        // Only the first four nodes picked for a store are compared.
        assertEquals(expected.take(4), dht.findNodesForStore("target").take(4).map { it.id })

        dht.store("route:x", byteArrayOf(7))
        // A negative ttl stores an entry that get already treats as gone.
        dht.store("gone", byteArrayOf(1), ttlMs = -1)
        // A null key is stored without throwing; nothing reads it back.
        dht.store(null, byteArrayOf(2))
        assertArrayEquals(byteArrayOf(7), dht.get("route:x"))
        assertNull(dht.get("gone"))
        assertArrayEquals(byteArrayOf(7), (dht.findValue("route:x") as KademliaDHT.FindResult.Found).value)
        val closest = (dht.findValue("missing") as KademliaDHT.FindResult.ClosestNodes).nodes
        // For a missing key the result is ClosestNodes: the two nearest ids by XOR distance.
        assertEquals(ids.sortedWith { x, y -> closer(sha1("missing"), sha1(x), sha1(y)) }.take(2), closest.map { it.id })

        dht.storeBridgeInfo("b1", "c1", byteArrayOf(1))
        dht.storeBridgeInfo("b2", "c1", byteArrayOf(2))
        dht.storeBridgeInfo("b3", "c2", byteArrayOf(3))
        // Bridges are grouped by their second argument, so c1 has b1 and b2.
        assertEquals(setOf("b1", "b2"), dht.findBridges("c1").toSet())
        assertEquals(listOf("b3"), dht.findBridges("c2"))

        dht.removeNode("node-0")
        assertEquals(9, dht.getNodeCount())
        // clear empties both the node table and the stored values.
        dht.clear()
        assertEquals(0, dht.getNodeCount())
        assertNull(dht.get("route:x"))
    }
}
