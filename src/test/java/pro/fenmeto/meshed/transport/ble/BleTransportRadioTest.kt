/*
 * Tests a BleTransport taken from Koin's transportModule under the qualifier "ble", with BleRadio
 * acting as the Bluetooth radio on top of Robolectric shadows. Each test enables the radio, starts
 * transports as stations at fixed addresses, and links them with radio.discover. It then checks
 * connection state, discovered nodes, the frames the radio carried and the packets each node's
 * listener received. Koin starts on the first ble call and stops in tearDown, so each test gets a
 * fresh container. Because delivery happens after a send returns, tests poll with waitFor or call
 * radio.settle before asserting.
 */
package pro.fenmeto.meshed.transport.ble

import android.Manifest
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.os.ParcelUuid
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.di.protocolModule
import pro.fenmeto.meshed.di.transportModule
import pro.fenmeto.meshed.protocol.MtuManager
import pro.fenmeto.meshed.testutil.BleRadio
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.transport.TransportError
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.utils.PacketSerializer

/** BleTransport as transportModule builds it ("ble"), with the test playing only the radio. */
@RunWith(RobolectricTestRunner::class)
class BleTransportRadioTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a var because the MTU fallback test swaps in a radio that does not answer MTU
     * requests, and tearDown closes whichever radio is current.
     */
    private var radio = BleRadio()
    /**
     * Received packets are keyed by the id passed to ble(), not by packet destination. The lists
     * are CopyOnWriteArrayList so the test thread can read them while a listener appends.
     */
    private val received = mutableMapOf<String, CopyOnWriteArrayList<Packet>>()

    private fun ble(id: String): BleTransport {
        // Koin is started only when no context exists, so later ble calls in the same test share
        // one container and its MtuManager.
        if (GlobalContext.getOrNull() == null) startKoin { androidContext(app); modules(transportModule, protocolModule) }
        // parametersOf(id) hands the transport its mesh id. The cast throws ClassCastException if
        // "ble" resolves to another Transport.
        val transport = GlobalContext.get().get<Transport>(named("ble")) { parametersOf(id) } as BleTransport
        transport.setPacketListener { received.getOrPut(id) { CopyOnWriteArrayList() } += it }
        return transport
    }

    /**
     * start() is passed to radio.station as a block rather than called beforehand, so the radio
     * decides when the transport starts at that address.
     */
    private fun started(id: String, address: String) = ble(id).let { t -> t to radio.station(t, address) { t.start() } }

    /**
     * getOrPut makes a silent node read as an empty list rather than null, and the listener
     * appends to that same list later.
     */
    private fun receivedBy(id: String) = received.getOrPut(id) { CopyOnWriteArrayList() }

    /**
     * Polls every 10 ms. After 5 s withTimeout throws TimeoutCancellationException, which fails
     * the test.
     */
    private fun waitFor(condition: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!condition()) delay(10) } }

    /**
     * The payload bytes count up from 0 and wrap through toByte, so 128 becomes -128.
     */
    private fun packet(size: Int, destination: String = "node-b") =
        Packet(source = "node-a", destination = destination, payload = ByteArray(size) { it.toByte() })

    @After
    fun tearDown() {
        radio.close()
        stopKoin()
    }

    @Test
    fun startScansAdvertisesAndServesAndNamesFoundNodesByMeshId() {
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val (_, stationB) = started("node-b", B)
        assertEquals(ConnectionState.CONNECTED, a.state)
        // The advertisement's service data under the mesh service UUID carries the node id as
        // UTF-8, which is how node-a names B "node-b" below.
        assertEquals("node-b", stationB.advertisement.serviceData[ParcelUuid(GattService.MESH_SERVICE_UUID)]!!.decodeToString())
        assertTrue(stationA.server.getService(GattService.MESH_SERVICE_UUID) != null)

        radio.discover(stationA, stationB)
        assertEquals(listOf("node-b" to B), a.getDiscoveredNodes().map { it.id to it.address })

        a.stop()
        // Stopping must unregister the scan callback and close the GATT server, not just change
        // state.
        assertFalse(stationA.scanCallback in shadowOf(radio.adapter.bluetoothLeScanner).scanCallbacks)
        assertTrue(shadowOf(stationA.server).isClosed)
        assertEquals(ConnectionState.DISCONNECTED, a.state)
    }

    @Test
    fun scanReportsOnlyDevicesAdvertisingTheMeshService() {
        radio.enable()
        val (_, stationB) = started("node-b", B)
        // A non-mesh record made of standard AD structures: flags (length 2, type 0x01) and a
        // complete local name (type 0x09) whose length of 5 covers the type byte plus the 4 bytes
        // of "buds". It has no mesh service data.
        val headphones = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 5, 0x09) + "buds".toByteArray())
        val peer = ScanRecord.parseFromBytes(BleRadio.encode(stationB.advertisement, null))
        // Both results are placed on the shadow scanner before node-a starts. Only the one at B
        // advertises the mesh service, so C must be left out.
        shadowOf(radio.adapter.bluetoothLeScanner).addScanResult(ScanResult(radio.adapter.getRemoteDevice(C), headphones, -50, 0))
        shadowOf(radio.adapter.bluetoothLeScanner).addScanResult(ScanResult(radio.adapter.getRemoteDevice(B), peer, -50, 0))
        val (a, _) = started("node-a", A)
        assertEquals(listOf("node-b" to B), a.getDiscoveredNodes().map { it.id to it.address })
    }

    @Test
    fun scanThatFailsToStartIsReportedAsAnError() {
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val errors = CopyOnWriteArrayList<TransportError>()
        a.setErrorListener { errors += it }
        // Simulates a scan that fails to start. The transport must go to ERROR, and single()
        // requires exactly one InitializationFailed report.
        stationA.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
        assertEquals(ConnectionState.ERROR, a.state)
        assertTrue(errors.single() is TransportError.InitializationFailed)
    }

    @Test
    fun sendChunksLargePacketsThroughTheWriteQueueAndBroadcastsToEveryLink() {
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val (_, stationB) = started("node-b", B)
        val (_, stationC) = started("node-c", C)
        // A is linked to both B and C, but B and C are not linked to each other.
        radio.discover(stationA, stationB)
        radio.discover(stationA, stationC)

        val large = packet(1_000)
        a.send(large, "node-b")
        waitFor { receivedBy("node-b").isNotEmpty() }
        assertEquals(listOf(large), receivedBy("node-b"))
        val framesToB = radio.frames.filter { it.to == B }
        // The number of frames sent to B must equal what a fresh GattChunkingProtocol yields for
        // the serialized packet at the effective MTU. This shows the transport chunks with that
        // MTU. The next assertion confirms that 1000 bytes really did span several frames.
        assertEquals(GattChunkingProtocol().chunk(PacketSerializer.serialize(large), MTU_EFFECTIVE).size, framesToB.size)
        assertTrue(framesToB.size > 1)
        // A unicast addressed to node-b must not reach node-c over its link.
        assertTrue(receivedBy("node-c").isEmpty())

        val broadcast = packet(10, destination = "broadcast")
        // A null target sends over every link. The wait ends only when B holds both packets and C
        // holds the broadcast.
        a.send(broadcast, null)
        waitFor { receivedBy("node-c").isNotEmpty() && receivedBy("node-b").size == 2 }
        assertEquals(broadcast, receivedBy("node-b").last())
        assertEquals(listOf(broadcast), receivedBy("node-c"))
    }

    @Test
    fun restartedNodeFindsAndLinksItsPeerAgain() {
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val (_, stationB) = started("node-b", B)
        radio.discover(stationA, stationB)

        // A restart on the same instance has to scan and link again before it can send, so
        // discover is repeated.
        a.stop()
        a.start()
        radio.discover(stationA, stationB)
        val sent = packet(10)
        a.send(sent, "node-b")
        waitFor { receivedBy("node-b").isNotEmpty() }
        assertEquals(listOf(sent), receivedBy("node-b"))
    }

    @Test
    fun receiveReportsCorruptFramesAndDeliversNothing() {
        radio.enable()
        val (b, stationB) = started("node-b", B)
        val errors = CopyOnWriteArrayList<TransportError>()
        b.setErrorListener { errors += it }

        val bytes = PacketSerializer.serialize(packet(30))
        // Changing one serialized byte after serializing but before chunking keeps the frames
        // whole. Reassembly completes, and the failure is then reported as DeserializationFailed.
        bytes[5] = (bytes[5] + 1).toByte()
        // The frames appear to come from address A while no transport runs there; they go straight
        // to B's server.
        GattChunkingProtocol().chunk(bytes, MTU_EFFECTIVE).forEach { radio.transmit(A, stationB, it) }
        radio.settle()

        assertEquals(1, errors.size)
        assertTrue(errors.single() is TransportError.DeserializationFailed)
        assertTrue(receivedBy("node-b").isEmpty())
    }

    @Test
    fun framesCutOffByADisconnectDoNotJoinTheNextMessage() {
        radio.enable()
        val (b, stationB) = started("node-b", B)
        val errors = CopyOnWriteArrayList<TransportError>()
        b.setErrorListener { errors += it }
        // Each 600-byte packet spans several frames at the effective MTU. Only the first frame of
        // cutOff is sent, then A disconnects, then every frame of next except its first.
        val cutOff = GattChunkingProtocol().chunk(PacketSerializer.serialize(packet(600)), MTU_EFFECTIVE)
        val next = GattChunkingProtocol().chunk(PacketSerializer.serialize(packet(600)), MTU_EFFECTIVE)
        radio.transmit(A, stationB, cutOff.first())
        radio.settle()
        // If the disconnect did not drop A's partial buffer, cutOff's first frame could complete
        // next and a wrong packet would be delivered.
        shadowOf(stationB.server).notifyDisconnection(radio.adapter.getRemoteDevice(A))
        next.drop(1).forEach { radio.transmit(A, stationB, it) }
        radio.settle()

        assertTrue(errors.isEmpty())
        assertTrue(receivedBy("node-b").isEmpty())
    }

    @Test
    fun framesOfAMessageThatLostOneDoNotJoinTheNextMessage() {
        radio.enable()
        val (b, stationB) = started("node-b", B)
        val errors = CopyOnWriteArrayList<TransportError>()
        b.setErrorListener { errors += it }
        val lostOne = GattChunkingProtocol().chunk(PacketSerializer.serialize(packet(600)), MTU_EFFECTIVE)
        // lostOne goes out without its second frame, followed by all of next. Only next may
        // arrive, with no error, so the incomplete message must be dropped without touching the
        // following one.
        val next = packet(600)
        (lostOne - lostOne[1]).forEach { radio.transmit(A, stationB, it) }
        GattChunkingProtocol().chunk(PacketSerializer.serialize(next), MTU_EFFECTIVE).forEach { radio.transmit(A, stationB, it) }
        radio.settle()

        assertTrue(errors.isEmpty())
        assertEquals(listOf(next), receivedBy("node-b"))
    }

    @Test
    fun mtuIsNegotiatedAfterConnectingAndChunksUseIt() {
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val (_, stationB) = started("node-b", B)
        radio.discover(stationA, stationB)
        // This MtuManager comes from the same Koin container the transports use. After the link,
        // it must hold 244 for B's address.
        val mtuManager = GlobalContext.get().get<MtuManager>()
        assertEquals(MTU_EFFECTIVE, mtuManager.getAllMtus()[B])

        a.send(packet(600), "node-b")
        waitFor { receivedBy("node-b").isNotEmpty() }
        // The largest frame equals the header plus the maximum payload at 244, so full chunks fill
        // the negotiated size.
        assertEquals(GattChunkingProtocol.CHUNK_HEADER_SIZE + GattChunkingProtocol().maxPayloadSize(MTU_EFFECTIVE),
            radio.frames.maxOf { it.bytes.size })
    }

    @Test
    fun mtuFallsBackToTheDefaultWithoutAnAnswer() {
        radio = BleRadio(answerMtu = false)
        radio.enable()
        val (a, stationA) = started("node-a", A)
        val (_, stationB) = started("node-b", B)
        radio.discover(stationA, stationB)
        val mtuManager = GlobalContext.get().get<MtuManager>()
        // The negotiator's timeout runs on the main looper, whose clock the test moves on.
        runBlocking {
            withTimeout(5_000) {
                while (mtuManager.getAllMtus()[B] == null) {
                    // Each pass moves the main looper's clock 6 s ahead. The loop repeats in case
                    // the negotiation request is posted after an earlier advance.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
                    delay(10)
                }
            }
        }
        // With no answer, B gets BLE's default ATT MTU of 23 less the 3-byte header, which is 20.
        assertEquals(23 - 3, mtuManager.getAllMtus()[B])

        val sent = packet(100)
        a.send(sent, "node-b")
        waitFor { receivedBy("node-b").isNotEmpty() }
        assertEquals(listOf(sent), receivedBy("node-b"))
        // Every frame, header included, must fit in those 20 bytes.
        assertTrue(radio.frames.all { it.bytes.size <= 23 - 3 })
    }

    @Test
    fun startWithoutPermissionsOrWithBluetoothOffStaysDisconnectedAndDoesNotScan() {
        // Bluetooth is on but no permissions have been granted yet, so start must neither connect
        // nor register a scan callback.
        shadowOf(radio.adapter).setEnabled(true)
        val withoutPermissions = ble("node-a")
        withoutPermissions.start()
        assertEquals(ConnectionState.DISCONNECTED, withoutPermissions.state)
        assertTrue(shadowOf(radio.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // This time the permissions are granted, but the adapter is off.
        shadowOf(radio.adapter).setEnabled(false)
        val bluetoothOff = ble("node-b")
        bluetoothOff.start()
        assertEquals(ConnectionState.DISCONNECTED, bluetoothOff.state)
        // Bluetooth is turned back on before the scanner is read, so the empty check looks at the
        // real scanner after the start that happened while Bluetooth was off.
        shadowOf(radio.adapter).setEnabled(true)
        assertTrue(shadowOf(radio.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        // BleRadio.find must give null for a BluetoothGattServer on this transport, meaning no
        // server was opened while Bluetooth was off.
        assertNull(BleRadio.find(bluetoothOff, android.bluetooth.BluetoothGattServer::class.java))
    }

    private companion object {
        /**
         * The last byte of each address tells the stations apart; tests pair A, B and C with
         * node-a, node-b and node-c.
         */
        const val A = "00:00:00:00:00:0A"
        const val B = "00:00:00:00:00:0B"
        const val C = "00:00:00:00:00:0C"
        /** The preferred MTU (247) less the 3-byte ATT header, as MtuManager holds it. */
        const val MTU_EFFECTIVE = 247 - 3
    }
}
