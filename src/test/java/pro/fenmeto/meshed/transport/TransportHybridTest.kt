/*
 * Builds complete MeshNetwork nodes on the hybrid transport and exchanges traffic between them
 * through BleRadio stations; raw chunked frames can also be injected into a station from an
 * address with no node behind it. node() creates a mesh and launches a collector that copies every
 * payload the application receives into that node's inbox. It then registers a station that starts
 * the mesh and returns the mesh's HybridMultiTransport for direct calls. Tests wait on inboxes and
 * capability records with waitFor, since delivery runs on other threads. tearDown cancels the
 * collectors, closes nodes and radio and stops Koin between tests.
 */
package pro.fenmeto.meshed.transport

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.cluster.ClusterConfig
import pro.fenmeto.meshed.cluster.ClusterManager
import pro.fenmeto.meshed.cluster.ClusterMessageType
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.config.RouterType
import pro.fenmeto.meshed.config.TransportType
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.testutil.BleRadio
import pro.fenmeto.meshed.transport.common.CapabilityManager
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.transport.multi.HybridMultiTransport
import pro.fenmeto.meshed.transport.thread.ThreadTransport
import pro.fenmeto.meshed.utils.PacketSerializer

/**
 * Nodes made with MeshNetwork.create on the "hybrid" transport; BleRadio plays the BLE air between
 * them. The device is a Pixel 9, so each node also runs the Thread transport.
 */
@RunWith(RobolectricTestRunner::class)
class TransportHybridTest {

    private val app = RuntimeEnvironment.getApplication()
    private val radio = BleRadio()
    /**
     * Collectors run on Default threads and are cancelled in tearDown before the nodes close.
     */
    private val collectors = CoroutineScope(Dispatchers.Default)
    private val nodes = mutableListOf<MeshNetwork>()
    /**
     * Holds the payloads each node's application received, keyed by device id.
     * CopyOnWriteArrayList is used because collector threads append while the test thread reads.
     */
    private val inbox = mutableMapOf<String, CopyOnWriteArrayList<ByteArray>>()

    private fun node(id: String, address: String, router: RouterType = RouterType.FLOODING): Triple<MeshNetwork, HybridMultiTransport, BleRadio.Station> {
        val mesh = MeshNetwork.create(app, MeshConfig(deviceId = id, routerType = router, transportType = TransportType.HYBRID, encryptionEnabled = false))
        nodes += mesh
        val box = CopyOnWriteArrayList<ByteArray>().also { inbox[id] = it }
        // UNDISPATCHED runs the collector up to its first suspension inside launch, so it is
        // already collecting before the station starts the mesh.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { mesh.messages.collect { box += it.data } }
        val station = radio.station(mesh, address) { mesh.start() }
        // The hybrid transport is looked up inside the mesh so tests can call send and read
        // capabilities directly; the non-null assertion fails the test if none is found.
        return Triple(mesh, BleRadio.find(mesh, HybridMultiTransport::class.java)!!, station)
    }

    /**
     * Polls the condition every 10 ms on the test thread; after 5 s withTimeout throws and fails
     * the test.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!condition()) delay(10) } }

    @After
    fun tearDown() {
        collectors.cancel()
        nodes.forEach { it.close() }
        radio.close()
        stopKoin()
    }

    @Test
    fun hybridNodesExchangeCapabilitiesAndSendDataOnlyOverConnectedCarriers() {
        // The Pixel 9 build makes the local capabilities report Thread, as asserted below.
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 9")
        // Bluetooth is enabled before the nodes are created so their BLE transports can start and
        // the hybrid reaches CONNECTED.
        radio.enable()
        val (_, hybridA, stationA) = node("node-a", A)
        val (_, hybridB, stationB) = node("node-b", B)
        assertEquals(ConnectionState.CONNECTED, hybridA.state)
        assertTrue(hybridA.getLocalCapabilities().hasThread)
        radio.link(stationA, stationB)

        // Data whose first byte is a capability type byte still reaches the application, and the
        // first packet from an unknown peer starts the capability exchange both ways
        hybridA.send(Packet(source = "node-a", destination = "node-b", payload = byteArrayOf(1, 2, 3)), "node-b")
        waitFor { inbox.getValue("node-b").isNotEmpty() }
        // single() also shows that the payload arrived once and was not taken as capability
        // traffic.
        assertEquals(listOf(1, 2, 3), inbox.getValue("node-b").single().map { it.toInt() })
        waitFor { hybridA.getPeerCapabilities("node-b") != null && hybridB.getPeerCapabilities("node-a") != null }
        // A's stored view of B must equal what B reports locally, so the record crossed intact.
        assertEquals(hybridB.getLocalCapabilities(), hybridA.getPeerCapabilities("node-b"))

        // The peer shares Thread, which carries no data as written, and Wi-Fi Aware and Direct are
        // not connected: small, medium and large packets all cross over BLE
        val sizes = listOf(100, 2_000, 12_000)
        sizes.forEach { hybridA.send(Packet(source = "node-a", destination = "node-b", payload = ByteArray(it) { 9 }), "node-b") }
        // Four payloads: the 3-byte one from above plus the three sized ones.
        waitFor { inbox.getValue("node-b").size == 4 }
        // drop(1) removes the 3-byte payload, which was received before these were sent; sorting
        // ignores the order the three arrived in.
        assertEquals(sizes, inbox.getValue("node-b").drop(1).map { it.size }.sorted())
        assertTrue(inbox.getValue("node-a").isEmpty())
    }

    @Test
    fun threadCredentialsFromAPeerReachTheThreadTransport() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Pixel 9")
        radio.enable()
        val (_, hybridB, stationB) = node("node-b", B)

        // A Thread border router's capability answer crosses the air to node B
        val credentials = byteArrayOf(0x0e, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01)
        // A bare CapabilityManager plays node-c. It has no station, so its frame is injected from
        // address C.
        val router = CapabilityManager("node-c", TransportCapability("node-c", hasThread = true, threadCredentials = credentials))
        val frame = PacketSerializer.serialize(router.createCapabilityResponse("node-b"))
        // The serialized response is cut into 244-byte chunks, each sent from C to station B, and
        // settle() then lets the radio deliver them.
        GattChunkingProtocol().chunk(frame, 244).forEach { radio.transmit(C, stationB, it) }
        radio.settle()

        waitFor { hybridB.getPeerCapabilities("node-c") != null }
        // The credentials went from the hybrid's capability handling on to the Thread transport.
        assertArrayEquals(credentials, BleRadio.find(hybridB, ThreadTransport::class.java)!!.getThreadCredentials())
        // The capability answer is consumed and not passed to the application.
        assertTrue(inbox.getValue("node-b").isEmpty())
    }

    @Test
    fun clusterMessagesCrossTheHybridTransportToTheRouter() = runBlocking {
        radio.enable()
        // The hierarchical router gives the mesh the ClusterManager looked up below.
        val (meshB, _, stationB) = node("node-b", B, RouterType.HIERARCHICAL)

        // A cluster head in range announces its cluster in a control packet whose first byte is 2
        val head = ClusterManager("node-c", ClusterConfig(formationDelay = 0))
        // Started UNDISPATCHED so the filter is already collecting before formation emits the
        // announce.
        val announce = async(start = CoroutineStart.UNDISPATCHED) {
            head.outgoingPackets.first { it.payload[0] == ClusterMessageType.CLUSTER_ANNOUNCE.value }
        }
        head.initiateClusterFormation()
        GattChunkingProtocol().chunk(PacketSerializer.serialize(announce.await()), 244).forEach { radio.transmit(C, stationB, it) }
        head.stop()

        val clusters = BleRadio.find(meshB, ClusterManager::class.java)!!
        // The test passes when B's cluster manager lists a cluster headed by node-c, and fails by
        // timeout otherwise.
        waitFor { clusters.getKnownClusters().any { it.headId == "node-c" } }
    }

    @Test
    fun hybridStateCombinesWhatItsSubTransportsReport() {
        // Bluetooth off, no permissions, no UWB or Thread hardware: nothing can start
        val mesh = MeshNetwork.create(app, MeshConfig(deviceId = "node-a", transportType = TransportType.HYBRID, encryptionEnabled = false))
        nodes += mesh
        val hybrid = BleRadio.find(mesh, HybridMultiTransport::class.java)!!
        mesh.start()
        assertEquals(ConnectionState.DISCONNECTED, hybrid.state)
        mesh.stop()

        // With Bluetooth on and allowed, the BLE transport alone makes it connected
        radio.enable()
        mesh.start()
        // One connected sub-transport is enough for the combined state to be CONNECTED.
        assertEquals(ConnectionState.CONNECTED, hybrid.state)
        mesh.stop()
        assertEquals(ConnectionState.DISCONNECTED, hybrid.state)
    }

    private companion object {
        /**
         * Station addresses for nodes A and B. C has no station and is used only as the sender of
         * injected frames.
         */
        const val A = "00:00:00:00:00:0A"
        const val B = "00:00:00:00:00:0B"
        const val C = "00:00:00:00:00:0C"
    }
}
