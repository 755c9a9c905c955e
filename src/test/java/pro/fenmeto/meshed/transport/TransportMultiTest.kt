/*
 * Tests MultiTransport, which wraps a list of transports. In these tests start and stop reach each
 * member, a packet goes to a connected member that suits it, and errors go to the error listener
 * when no member can send. Link is a scripted Transport. The first test pairs it with a real
 * BleTransport assembled from the project's GATT classes on a shadowed adapter with Bluetooth
 * permissions granted.
 */
package pro.fenmeto.meshed.transport

import android.Manifest
import android.bluetooth.BluetoothAdapter
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.protocol.MtuManager
import pro.fenmeto.meshed.transport.ble.BleTransport
import pro.fenmeto.meshed.transport.ble.BluetoothScanner
import pro.fenmeto.meshed.transport.ble.GattClient
import pro.fenmeto.meshed.transport.ble.GattService
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.transport.gatt.GattConnectionManager
import pro.fenmeto.meshed.transport.gatt.GattWriteQueue
import pro.fenmeto.meshed.transport.gatt.MtuNegotiator
import pro.fenmeto.meshed.transport.multi.MultiTransport

/** MultiTransport over the project's BLE transport and transports a user hands in. */
@RunWith(RobolectricTestRunner::class)
class TransportMultiTest {

    /** A user's link: reports CONNECTED on start, records what it is asked to send, may fail. */
    private class Link(val name: String, override val isInternetCapable: Boolean = false, val fails: Boolean = false) : Transport {
        override var state = ConnectionState.DISCONNECTED
        override val transportType = name
        val sent = mutableListOf<Packet>()
        private var stateListener: ((ConnectionState) -> Unit)? = null
        /**
         * start and stop push the new state to the listener, which is how MultiTransport hears
         * about it.
         */
        override fun start() { state = ConnectionState.CONNECTED; stateListener?.invoke(state) }
        override fun stop() { state = ConnectionState.DISCONNECTED; stateListener?.invoke(state) }
        override fun send(packet: Packet, nodeId: String?) {
            // A failing link throws with its own name in the message, so failures can be told
            // apart.
            if (fails) throw IOException("$name is down")
            sent += packet
        }
        override fun getDiscoveredNodes() = listOf(Node("$name-peer", name))
        /**
         * Links never deliver packets; only sending is observed.
         */
        override fun setPacketListener(listener: (Packet) -> Unit) {}
        override fun setStateListener(listener: (ConnectionState) -> Unit) { stateListener = listener }
    }

    private fun packet(size: Int) = Packet(source = "node-a", destination = "broadcast", payload = ByteArray(size))

    @Test
    fun multiStartsAllSendsThroughFittingTransportAndReportsInternet() {
        val app = RuntimeEnvironment.getApplication()
        // The enabled adapter and granted Bluetooth permissions let the real BleTransport start
        // and reach CONNECTED.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val gattClient = GattClient(app, GattConnectionManager(app), MtuNegotiator(), GattChunkingProtocol(), GattWriteQueue(), MtuManager())
        val ble = BleTransport(app, "node-a", BluetoothScanner(app), GattService(app), gattClient)
        val uplink = Link("uplink", isInternetCapable = true)
        // Uplink is listed first, so the send below shows that list order alone does not decide.
        val multi = MultiTransport(listOf(uplink, ble))
        val states = mutableListOf<ConnectionState>()
        multi.setStateListener { states += it }

        // Internet capability comes from the members: uplink has it, and a lone local link does
        // not.
        assertTrue(multi.isInternetCapable)
        assertFalse(MultiTransport(listOf(Link("local"))).isInternetCapable)

        multi.start()
        assertEquals(ConnectionState.CONNECTED, uplink.state)
        assertEquals(ConnectionState.CONNECTED, ble.state)
        assertEquals(ConnectionState.CONNECTED, multi.state)
        // Only the uplink's fake peer is listed, as the BLE transport has discovered nobody.
        assertEquals(listOf("uplink-peer"), multi.getDiscoveredNodes().map { it.id })

        // A small packet fits BLE, so the first transport in the list is passed over
        multi.send(packet(100), null)
        assertTrue(uplink.sent.isEmpty())

        // With BLE gone, the remaining connected transport carries it
        ble.stop()
        multi.send(packet(100), null)
        assertEquals(1, uplink.sent.size)

        multi.stop()
        assertEquals(ConnectionState.DISCONNECTED, uplink.state)
        // Stopping BLE alone produced no DISCONNECTED report while uplink stayed connected; only
        // multi.stop() did.
        assertEquals(listOf(ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states)
    }

    @Test
    fun multiFallsBackToNextTransportAndReportsWhenNoneCanSend() {
        val errors = mutableListOf<TransportError>()
        val broken = Link("broken", fails = true)
        val spare = Link("spare")
        val multi = MultiTransport(listOf(broken, spare)).apply { setErrorListener { errors += it } }

        // Before start() no member is connected, so the send is refused outright.
        multi.send(packet(10), null)
        assertTrue(errors.single() is TransportError.NoTransportsAvailable)

        multi.start()
        // The broken link throws and the spare takes the packet, so the send raises no error.
        multi.send(packet(10), "node-b")
        assertEquals(1, spare.sent.size)
        assertEquals(1, errors.size)

        // Both members throw here, so the error reported is AllTransportsFailed.
        val allBroken = MultiTransport(listOf(Link("x", fails = true), Link("y", fails = true))).apply { setErrorListener { errors += it } }
        allBroken.start()
        allBroken.send(packet(10), "node-b")
        val failed = errors.last() as TransportError.AllTransportsFailed
        assertEquals(setOf("y is down"), failed.errors.values.toSet())
    }
}
