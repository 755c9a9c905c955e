package pro.fenmeto.meshed.transport

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWifiP2pManager
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.wifi.WiFiDirectTransport

/**
 * Two WiFiDirectTransports in one Robolectric app. The test plays what no machine here has: the
 * framework's discovery answers (discoverPeers/requestPeers, which Robolectric does not shadow), the
 * group the framework forms (connection info handed to each node's own receiver) and the Wi-Fi link,
 * for which both nodes use 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransportWifiDirectTest.P2pFramework::class])
class TransportWifiDirectTest {

    /** Framework side of WifiP2pManager that Robolectric lacks: discovery and the peer list. */
    @Implements(WifiP2pManager::class)
    class P2pFramework : ShadowWifiP2pManager() {
        companion object {
            val channels = mutableListOf<WifiP2pManager.Channel>()
            val peers = HashMap<WifiP2pManager.Channel, WifiP2pDeviceList>()
            val discoveries = mutableListOf<WifiP2pManager.Channel>()
            val connects = mutableListOf<Pair<WifiP2pManager.Channel, String>>()
            val removedGroups = mutableListOf<WifiP2pManager.Channel>()
        }

        @Implementation
        override fun initialize(context: Context?, looper: Looper?, listener: WifiP2pManager.ChannelListener?): WifiP2pManager.Channel =
            super.initialize(context, looper, listener).also { channels += it }

        @Implementation
        fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
            discoveries += channel
            listener?.onSuccess()
        }

        @Implementation
        fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
            listener.onPeersAvailable(peers[channel] ?: WifiP2pDeviceList())
        }

        @Implementation
        override fun connect(channel: WifiP2pManager.Channel?, config: WifiP2pConfig?, listener: WifiP2pManager.ActionListener?) {
            connects += channel!! to config!!.deviceAddress
            super.connect(channel, config, listener)
        }

        @Implementation
        override fun removeGroup(channel: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
            removedGroups += channel!!
            super.removeGroup(channel, listener)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val transports = mutableListOf<WiFiDirectTransport>()
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Before
    fun setUp() {
        listOf(P2pFramework.channels, P2pFramework.discoveries, P2pFramework.connects, P2pFramework.removedGroups).forEach { it.clear() }
        P2pFramework.peers.clear()
    }

    @After
    fun tearDown() {
        transports.forEach { it.stop() }
    }

    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.NEARBY_WIFI_DEVICES,
    )

    private fun node(id: String) = WiFiDirectTransport(app, id, port).also { transports += it }

    private fun device(mac: String, status: Int = WifiP2pDevice.AVAILABLE) =
        WifiP2pDevice().apply { deviceAddress = mac; this.status = status }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun p2pReceivers(): List<BroadcastReceiver> = shadowOf(app).registeredReceivers
        .filter { it.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) }
        .map { it.broadcastReceiver }

    private fun info(owner: Boolean) = WifiP2pInfo().apply {
        groupFormed = true
        isGroupOwner = owner
        groupOwnerAddress = InetAddress.getLoopbackAddress()
    }

    /**
     * The framework forms a group with [owner] as group owner and [client] as client, and sends the
     * CONNECTION_CHANGED broadcast to each node's own receiver; it is repeated to the client (as
     * Android repeats it) until the client's dial has found the owner's server listening.
     */
    private fun formGroup(owner: Int, client: Int, ownerId: String) {
        val shadow = Shadow.extract<ShadowWifiP2pManager>(app.getSystemService(Context.WIFI_P2P_SERVICE))
        shadow.setConnectionInfo(P2pFramework.channels[owner], info(owner = true))
        shadow.setConnectionInfo(P2pFramework.channels[client], info(owner = false))
        val receivers = p2pReceivers()
        val changed = Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        receivers[owner].onReceive(app, changed)
        idle()
        val deadline = System.currentTimeMillis() + 5_000
        while (transports[client].getDiscoveredNodes().none { it.id == ownerId }) {
            assertTrue("client never reached the group owner", System.currentTimeMillis() < deadline)
            receivers[client].onReceive(app, changed)
            idle()
            Thread.sleep(150)
        }
    }

    private fun packet(from: String, to: String?, size: Int) =
        Packet(source = from, destination = to ?: "broadcast", payload = ByteArray(size) { (it * 7).toByte() })

    @Test
    fun discoversConnectsAndCarriesPacketsBothWays() {
        grant()
        val a = node("node-a")
        val b = node("node-b")
        val gotA = LinkedBlockingQueue<Packet>()
        val gotB = LinkedBlockingQueue<Packet>()
        a.setPacketListener { gotA.add(it) }
        b.setPacketListener { gotB.add(it) }

        a.start()
        b.start()
        assertEquals(ConnectionState.CONNECTED, a.state)
        assertEquals(P2pFramework.channels, P2pFramework.discoveries)

        // Each finds the other; each asks the framework to connect to the peer it found.
        val (chA, chB) = P2pFramework.channels
        P2pFramework.peers[chA] = WifiP2pDeviceList().apply { update(device("02:00:00:00:00:0b")) }
        P2pFramework.peers[chB] = WifiP2pDeviceList().apply { update(device("02:00:00:00:00:0a")) }
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        idle()
        assertEquals(listOf(chA to "02:00:00:00:00:0b", chB to "02:00:00:00:00:0a"), P2pFramework.connects)
        assertTrue(a.getDiscoveredNodes().any { it.id == "02:00:00:00:00:0b" })

        // Negotiation made A the owner: A accepts, B dials the owner's address.
        formGroup(owner = 0, client = 1, ownerId = "node-a")
        val idOfB = a.getDiscoveredNodes().map { it.id }.single { it == "node-b" }
        val idOfA = b.getDiscoveredNodes().map { it.id }.single { it == "node-a" }

        val toB = packet("node-a", "node-b", 5_000)
        a.send(toB, idOfB)
        assertEquals(toB, gotB.poll(5, TimeUnit.SECONDS))
        val toA = packet("node-b", "node-a", 300)
        b.send(toA, idOfA)
        assertEquals(toA, gotA.poll(5, TimeUnit.SECONDS))

        a.stop()
        b.stop()
        assertEquals(ConnectionState.DISCONNECTED, a.state)
        assertEquals(listOf(chA, chB), P2pFramework.removedGroups)
        assertTrue(p2pReceivers().isEmpty())
        assertTrue(b.getDiscoveredNodes().isEmpty())
        // The owner's server socket is closed (the JDK frees it once its accept thread has left):
        // its port can be bound again.
        val deadline = System.currentTimeMillis() + 2_000
        while (runCatching { ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close() }.isFailure) {
            assertTrue("server port still bound", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun aFrameOverTheSizeLimitIsSkippedAndLaterPacketsStillArrive() {
        grant()
        val a = node("node-a")
        val b = node("node-b")
        val gotB = LinkedBlockingQueue<Packet>()
        b.setPacketListener { gotB.add(it) }
        a.start()
        b.start()
        formGroup(owner = 0, client = 1, ownerId = "node-a")

        a.send(packet("node-a", "node-b", 1_100_000), "node-b")
        val after = packet("node-a", "node-b", 300)
        a.send(after, "node-b")
        assertEquals(after, gotB.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun broadcastAndForwardingThroughTheOwnerAndWhoIsInvited() {
        grant()
        val a = node("node-a")
        val b = node("node-b")
        val gotA = LinkedBlockingQueue<Packet>()
        val gotB = LinkedBlockingQueue<Packet>()
        a.setPacketListener { gotA.add(it) }
        b.setPacketListener { gotB.add(it) }
        a.start()
        b.start()

        // A peer already connected or invited elsewhere is listed but not asked to connect.
        P2pFramework.peers[P2pFramework.channels[0]] = WifiP2pDeviceList().apply {
            update(device("02:00:00:00:00:0c", WifiP2pDevice.CONNECTED))
            update(device("02:00:00:00:00:0d", WifiP2pDevice.INVITED))
        }
        p2pReceivers()[0].onReceive(app, Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        idle()
        assertTrue(P2pFramework.connects.isEmpty())
        assertEquals(setOf("02:00:00:00:00:0c", "02:00:00:00:00:0d"), a.getDiscoveredNodes().map { it.id }.toSet())

        // Here B is the owner and A the client.
        formGroup(owner = 1, client = 0, ownerId = "node-b")

        // A broadcast (no node id) reaches every connected peer.
        val all = packet("node-b", null, 64)
        b.send(all, null)
        assertEquals(all, gotA.poll(5, TimeUnit.SECONDS))

        // A client hands a packet for a node it has no socket to to its group owner.
        val viaOwner = packet("node-a", "node-z", 64)
        a.send(viaOwner, "node-z")
        assertEquals(viaOwner, gotB.poll(5, TimeUnit.SECONDS))

        // The owner has nowhere to send a packet for an unknown node.
        b.send(packet("node-b", "node-z", 64), "node-z")
        assertNull(gotA.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aClientDropsTheOwnerThatLeaves() {
        grant()
        val a = node("node-a")
        val b = node("node-b")
        a.start()
        b.start()
        formGroup(owner = 0, client = 1, ownerId = "node-a")

        // The owner closes its end: the client's reader sees the end of the stream and lets go
        a.stop()
        val deadline = System.currentTimeMillis() + 2_000
        while (b.getDiscoveredNodes().any { it.id == "node-a" }) {
            assertTrue("node-a still listed", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun refusesToStartWithoutPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = node("node-a")
        val states = mutableListOf<ConnectionState>()
        a.setStateListener { states += it }

        a.start()

        assertEquals(ConnectionState.DISCONNECTED, a.state)
        assertTrue(states.isEmpty())
        assertTrue(P2pFramework.discoveries.isEmpty())
        assertTrue(p2pReceivers().isEmpty())
        assertTrue(a.getDiscoveredNodes().isEmpty())
    }
}
