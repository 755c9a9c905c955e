/*
 * Runs several MeshNetwork nodes made by MeshNetwork.create on one Robolectric host, with BleRadio
 * playing the air between their stations; its frames list is what the wire checks read. Each
 * node's messages flow is collected into an inbox keyed by device id, and tests poll those inboxes
 * with waitFor. onAir rebuilds the packets one address sent from its recorded chunks, so
 * assertions can check type, ttl and id as they went over the air. A test creates its nodes, then
 * links or discovers their stations, then sends; tearDown cancels collectors before it closes
 * nodes, the radio and Koin.
 */
package pro.fenmeto.meshed

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.security.AesGcmEncryptionService
import pro.fenmeto.meshed.security.KeyLevel
import pro.fenmeto.meshed.security.toByteArray
import pro.fenmeto.meshed.testutil.BleRadio
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.utils.PacketSerializer

/** Nodes made with MeshNetwork.create over their real BLE transports; the test plays the radio. */
@RunWith(RobolectricTestRunner::class)
class MeshNetworkRadioTest {

    private val app = RuntimeEnvironment.getApplication()
    private val radio = BleRadio()
    private val key = ByteArray(16) { it.toByte() }
    private val collectors = CoroutineScope(Dispatchers.Default)
    private val nodes = mutableListOf<MeshNetwork>()
    /**
     * Copy-on-write lists, because collectors append from Dispatchers.Default threads while the
     * test thread reads them.
     */
    private val inbox = mutableMapOf<String, CopyOnWriteArrayList<MeshNetwork.ReceivedMessage>>()

    private fun node(id: String, address: String, maxHops: Int = 4): Pair<MeshNetwork, BleRadio.Station> {
        val mesh = MeshNetwork.create(app, MeshConfig(deviceId = id, networkKey = key, maxHops = maxHops))
        nodes += mesh
        val box = CopyOnWriteArrayList<MeshNetwork.ReceivedMessage>().also { inbox[id] = it }
        // UNDISPATCHED runs the coroutine at once up to its first suspension, so the inbox is
        // collecting before node returns and before anything is sent.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { mesh.messages.collect { box += it } }
        return mesh to radio.station(mesh, address) { mesh.start() }
    }

    private fun texts(id: String) = inbox.getValue(id).map { it.data.decodeToString() }

    /**
     * Polls every 10 ms and throws a timeout after 5 s, so a message that never arrives fails the
     * test instead of hanging it.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!condition()) delay(10) } }

    /** The packets that crossed the air from one address, rebuilt from their chunks. */
    private fun onAir(from: String): List<Packet> {
        // A fresh chunker for each call, keyed by sender address plus receiver address so chunks
        // on different links are kept apart; only non-null results of processChunk go on to be
        // deserialized as packets.
        val chunks = GattChunkingProtocol()
        return radio.frames.filter { it.from == from }
            .mapNotNull { chunks.processChunk(it.from + it.to, it.bytes) }
            .map { PacketSerializer.deserialize(it).getOrThrow() }
    }

    @Before
    fun setUp() = radio.enable()

    @After
    fun tearDown() {
        // Collectors go first so none outlives its node; stopKoin comes last so the next test's
        // create starts from an empty global context.
        collectors.cancel()
        nodes.forEach { it.close() }
        radio.close()
        stopKoin()
    }

    @Test
    fun unicastArrivesWithItsSourceAndCrossesTheAirEncrypted() {
        val (a, stationA) = node("node-a", A)
        val (_, stationB) = node("node-b", B)
        radio.link(stationA, stationB)

        a.sendMessage("plain words".encodeToByteArray(), "node-b")
        waitFor { inbox.getValue("node-b").isNotEmpty() }

        assertEquals(listOf("plain words"), texts("node-b"))
        assertEquals("node-a", inbox.getValue("node-b").single().sourceId?.value)
        // single() also asserts that A put exactly one packet on the air for this unicast.
        val sent = onAir(A).single()
        assertEquals(PacketType.ENCRYPTED, sent.type)
        // Each raw frame is decoded leniently and searched for the plaintext, so it must appear
        // neither in headers nor in payload.
        assertTrue(radio.frames.none { it.bytes.decodeToString(throwOnInvalidSequence = false).contains("plain words") })
        // The sender does not deliver its own message to itself.
        assertTrue(texts("node-a").isEmpty())
    }

    @Test
    fun packetThatFailsToDecryptIsNeitherDeliveredNorForwarded() {
        val (a, stationA) = node("node-a", A)
        val (_, stationB) = node("node-b", B)
        radio.link(stationA, stationB)

        // A device outside the mesh sends under another network key.
        val foreign = Packet(source = "node-x", destination = "broadcast", payload = "forged".encodeToByteArray())
        // Sealed with a key of all 7s, which differs from the nodes' key of 0..15, so B holds no
        // key that opens it.
        val sealed = AesGcmEncryptionService().encryptPacket(foreign, ByteArray(16) { 7 }, KeyLevel.NETWORK).getOrThrow()
        val frame = Packet(source = "node-x", destination = "broadcast", payload = sealed.toByteArray(), type = PacketType.ENCRYPTED)
        // Chunked at 244 bytes and sent from address X straight to B's station, with no link from
        // X.
        GattChunkingProtocol().chunk(PacketSerializer.serialize(frame), 244).forEach { radio.transmit(X, stationB, it) }
        radio.settle()

        // The genuine broadcast gives waitFor something to wait on; after it, the forged text must
        // be absent from B's inbox and from everything B sent.
        a.sendMessage("genuine".encodeToByteArray())
        waitFor { inbox.getValue("node-b").isNotEmpty() }
        radio.settle()
        assertEquals(listOf("genuine"), texts("node-b"))
        assertTrue(onAir(B).none { it.source == "node-x" })
    }

    @Test
    fun broadcastReachesEveryOtherNodeOnceAndIsForwardedWithLowerTtl() {
        val (a, stationA) = node("node-a", A)
        val (_, stationB) = node("node-b", B)
        val (_, stationC) = node("node-c", C)
        // A line, so that B hears A's copy first and C only B's
        radio.link(stationA, stationB)
        radio.link(stationB, stationC)

        a.sendMessage("first".encodeToByteArray())
        a.sendMessage("second".encodeToByteArray())
        // Both texts must reach both B and C before duplicates are checked.
        waitFor { texts("node-b").size >= 2 && texts("node-c").size >= 2 }
        radio.settle()

        // Each copy that comes back over another link is a duplicate; A's own comes back too.
        assertEquals(listOf("first", "second"), texts("node-b").sorted())
        assertEquals(listOf("first", "second"), texts("node-c").sorted())
        assertTrue(texts("node-a").isEmpty())
        val original = onAir(A).first()
        // The first packet A put on the air has ttl 4, the maxHops that node uses by default.
        assertEquals(4, original.ttl)
        // B's copy of the same packet id goes out with ttl 3, one lower.
        assertEquals(3, onAir(B).first { it.id == original.id }.ttl)
    }

    @Test
    fun messageCrossesALineThroughTheMiddleNode() {
        val (a, stationA) = node("node-a", A)
        val (_, stationB) = node("node-b", B)
        val (_, stationC) = node("node-c", C)
        radio.link(stationA, stationB)
        radio.link(stationB, stationC)

        a.sendMessage("over two hops".encodeToByteArray(), "node-c")
        waitFor { inbox.getValue("node-c").isNotEmpty() }

        assertEquals(listOf("over two hops"), texts("node-c"))
        assertEquals("node-a", inbox.getValue("node-c").single().sourceId?.value)
        // B only relays, so nothing lands in the middle node's inbox.
        assertTrue(texts("node-b").isEmpty())
    }

    @Test
    fun packetWhoseTtlRunsOutIsDropped() {
        val (a, stationA) = node("node-a", A, maxHops = 1)
        val (_, stationB) = node("node-b", B)
        val (_, stationC) = node("node-c", C)
        radio.link(stationA, stationB)
        radio.link(stationB, stationC)

        a.sendMessage("one hop only".encodeToByteArray(), "node-c")
        // A's copy leaves with ttl 1 under maxHops = 1, B relays it with ttl 0, and the wait ends
        // once that relayed copy is on the air.
        waitFor { onAir(B).any { it.ttl == 0 } }
        radio.settle()
        // The extra 200 ms gives C time to act on the ttl-0 copy before the asserts that it
        // neither delivered nor sent anything.
        runBlocking { delay(200) }

        assertTrue(texts("node-c").isEmpty())
        assertTrue(onAir(C).isEmpty())
    }

    @Test
    fun discoveredNodesFollowWhatTheTransportFinds() {
        val (a, stationA) = node("node-a", A)
        val (_, stationB) = node("node-b", B)
        // Nothing is discovered yet, even though both nodes exist.
        assertTrue(a.discoveredNodes.value.isEmpty())

        // Only discovery is played here; the stations are never linked.
        radio.discover(stationA, stationB)
        waitFor { a.discoveredNodes.value.isNotEmpty() }

        assertEquals(listOf("node-b" to B), a.discoveredNodes.value.map { it.id to it.address })
        // The same id and address pair shows both in the discoveredNodes state and in the
        // transport's own list.
        assertEquals(listOf("node-b" to B), a.transportDiscoveredNodes().map { it.id to it.address })
    }

    /**
     * Station addresses; X is used only as the sender of the forged frames.
     */
    private companion object {
        const val A = "00:00:00:00:00:0A"
        const val B = "00:00:00:00:00:0B"
        const val C = "00:00:00:00:00:0C"
        const val X = "00:00:00:00:00:EE"
    }
}
