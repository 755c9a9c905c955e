/*
 * Drives two WiFiAwareTransports against a ShadowWifiAwareManager subclass that records each
 * publish and subscribe with its callback, captures outgoing messages instead of sending them, and
 * logs terminated sessions and detached clients. All of this goes into companion lists shared
 * across tests. setUp clears those lists and marks Wi-Fi Aware available. node() primes the shadow
 * with the sessions the next transport will get, so nodes are built and started one after another.
 * Tests then fire discovery callbacks by hand, move captured messages with air(), and check state,
 * discovered node ids, packet delivery and teardown.
 */
package pro.fenmeto.meshed.transport

import android.Manifest
import android.content.Context
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowWifiAwareManager
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.wifi.WiFiAwareTransport

/**
 * Two WiFiAwareTransports in one Robolectric app. The test plays the framework parts the shadow
 * lacks (it keeps the callbacks each publish/subscribe was given, takes the messages handed to the
 * radio, and records closed sessions) and the air between the two devices: a subscribe session
 * discovers the other node's publish, and a message reaches the other node only when sent on the
 * session that discovered the peer handle it names, as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransportWifiAwareTest.AwareFramework::class])
class TransportWifiAwareTest {

    /**
     * One captured outgoing message: the session it was sent on, the numeric id of the peer handle
     * it names, and its raw bytes.
     */
    data class Sent(val sessionId: Int, val peerId: Int, val message: ByteArray)

    @Implements(WifiAwareManager::class)
    class AwareFramework : ShadowWifiAwareManager() {
        companion object {
            /**
             * These lists are static and outlive each test, so setUp clears them; index 0 belongs
             * to the first node started and index 1 to the second.
             */
            val publishes = mutableListOf<Pair<PublishConfig, DiscoverySessionCallback>>()
            val subscribes = mutableListOf<Pair<SubscribeConfig, DiscoverySessionCallback>>()
            val sent = mutableListOf<Sent>()
            val terminatedSessions = mutableListOf<Int>()
            val detachedClients = mutableListOf<Int>()
        }

        @Implementation
        override fun publish(clientId: Int, looper: Looper?, config: PublishConfig?, callback: DiscoverySessionCallback?) {
            // Records the config and callback, then lets the shadow finish the publish so the
            // transport still receives its session.
            publishes += config!! to callback!!
            super.publish(clientId, looper, config, callback)
        }

        @Implementation
        override fun subscribe(clientId: Int, looper: Looper?, config: SubscribeConfig?, callback: DiscoverySessionCallback?) {
            subscribes += config!! to callback!!
            super.subscribe(clientId, looper, config, callback)
        }

        /**
         * Replaces the framework's send: a message goes nowhere until air() routes it, so an empty
         * sent list shows that the transport handed nothing to the radio.
         */
        @Implementation
        fun sendMessage(clientId: Int, sessionId: Int, peerHandle: PeerHandle, message: ByteArray, messageId: Int, retryCount: Int) {
            sent += Sent(sessionId, peerHandle.peerId, message)
        }

        /**
         * Recorded so the tests can check that stop closes both the publish session and the
         * subscribe session.
         */
        @Implementation
        fun terminateSession(clientId: Int, sessionId: Int) {
            terminatedSessions += sessionId
        }

        /**
         * Records the client id so the tests can check that stop detaches the attach session.
         */
        @Implementation
        fun disconnect(clientId: Int, binder: Binder) {
            detachedClients += clientId
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.WIFI_AWARE_SERVICE) as WifiAwareManager
    /**
     * The shadow of the application's manager instance; every node built through node() takes its
     * sessions from it.
     */
    private val shadow = Shadow.extract<ShadowWifiAwareManager>(manager)
    /**
     * Every node built is kept here so tearDown stops it even when a test fails midway.
     */
    private val transports = mutableListOf<WiFiAwareTransport>()

    @Before
    fun setUp() {
        listOf(AwareFramework.publishes, AwareFramework.subscribes, AwareFramework.sent,
            AwareFramework.terminatedSessions, AwareFramework.detachedClients).forEach { it.clear() }
        // Availability is reset to true before every test, because
        // refusesToStartWithoutPermissionsOrRadio sets it to false.
        shadow.setAvailable(true)
    }

    @After
    fun tearDown() {
        // Nodes that a test already stopped are stopped a second time here.
        transports.forEach { it.stop() }
    }

    private fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.NEARBY_WIFI_DEVICES,
    )

    /**
     * The attach callback and the session callbacks run on the main looper, so the tests must run
     * its tasks before the state changes.
     */
    private fun looper() = shadowOf(Looper.getMainLooper())

    /** Node n gets client id n, publish session n1 and subscribe session n2 from the framework. */
    private fun node(id: String, n: Int): WiFiAwareTransport {
        shadow.setSessionDetached(true)
        shadow.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(manager, Binder(), n))
        // The shadow holds one prepared session of each kind, so a later node() call overwrites
        // these and each node must start before the next is built.
        shadow.setDiscoverySessionToPublish(ShadowWifiAwareManager.newPublishDiscoverySession(manager, n, n * 10 + 1))
        shadow.setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(manager, n, n * 10 + 2))
        return WiFiAwareTransport(app, id).also { transports += it }
    }

    /** Delivers what was sent on each session to the peer whose handle that session discovered. */
    private fun air(routes: Map<Pair<Int, Int>, DiscoverySessionCallback>) {
        // Copying and then clearing before delivery leaves sent empty afterwards, which the tests
        // rely on.
        val pending = AwareFramework.sent.toList()
        AwareFramework.sent.clear()
        // A message is delivered only when its (session id, peer id) pair has a route; otherwise
        // it is dropped. The receiver sees the sender as handle 900 plus the session id, so a
        // message sent on session 12 arrives from handle 912.
        pending.forEach { routes[it.sessionId to it.peerId]?.onMessageReceived(PeerHandle(900 + it.sessionId), it.message) }
    }

    private fun packet(from: String, to: String, size: Int) =
        Packet(source = from, destination = to, payload = ByteArray(size) { (it * 3).toByte() })

    @Test
    fun attachesPublishesSubscribesDiscoversAndCarriesMessages() {
        grant()
        val a = node("node-a", 1)
        val gotA = mutableListOf<Packet>()
        a.setPacketListener { gotA += it }
        a.start()
        assertEquals(ConnectionState.CONNECTING, a.state)
        looper().runOneTask() // onAttached: publish and subscribe are requested, none started yet
        assertEquals(ConnectionState.CONNECTING, a.state)
        // Running the remaining tasks delivers the session callbacks, and only then does the state
        // reach CONNECTED.
        looper().idle()
        assertEquals(ConnectionState.CONNECTED, a.state)

        val b = node("node-b", 2)
        val gotB = mutableListOf<Packet>()
        b.setPacketListener { gotB += it }
        b.start()
        looper().idle()
        assertEquals(ConnectionState.CONNECTED, b.state)
        // Both nodes publish under the same service name, read straight from each recorded config.
        assertEquals(listOf("mesh-network", "mesh-network"), AwareFramework.publishes.map { String(it.first.mServiceName) })

        // Each subscribe session discovers the other's publish, with the id it advertises.
        val (pubA, pubB) = AwareFramework.publishes.map { it.second }
        val (subA, subB) = AwareFramework.subscribes.map { it.second }
        // A's subscribe session finds B under handle 201 with B's advertised service info, and A
        // lists that peer as node-b.
        subA.onServiceDiscovered(PeerHandle(201), AwareFramework.publishes[1].first.mServiceSpecificInfo, emptyList())
        subB.onServiceDiscovered(PeerHandle(101), AwareFramework.publishes[0].first.mServiceSpecificInfo, emptyList())
        assertEquals(listOf("node-b"), a.getDiscoveredNodes().map { it.id })
        assertEquals(listOf("node-a"), b.getDiscoveredNodes().map { it.id })
        // A's subscribe session 12 sending to handle 201 reaches B's publish callback, and B's
        // session 22 sending to handle 101 reaches A's, so a packet arrives only when sent on the
        // subscribe session that made the discovery.
        val routes = mapOf((12 to 201) to pubB, (22 to 101) to pubA)

        val toB = packet("node-a", "node-b", 200)
        a.send(toB, "node-b")
        air(routes)
        assertEquals(listOf(toB), gotB)
        val toA = packet("node-b", "node-a", 100)
        b.send(toA, "node-a")
        air(routes)
        assertEquals(listOf(toA), gotA)

        a.stop()
        assertEquals(ConnectionState.DISCONNECTED, a.state)
        // Stop terminates publish session 11, then subscribe session 12, and detaches client 1.
        assertEquals(listOf(11, 12), AwareFramework.terminatedSessions)
        assertEquals(listOf(1), AwareFramework.detachedClients)
        assertTrue(a.getDiscoveredNodes().isEmpty())
        // Sending after stop hands nothing to the framework.
        a.send(toB, "node-b")
        assertTrue(AwareFramework.sent.isEmpty())
    }

    @Test
    fun broadcastReachesEachPeerOnceAndUnknownPeersGetNothing() {
        grant()
        val a = node("node-a", 1)
        a.start()
        looper().idle()
        val b = node("node-b", 2)
        val gotB = mutableListOf<Packet>()
        b.setPacketListener { gotB += it }
        b.start()
        looper().idle()
        // Only A discovers B here, so B has no route back to A.
        AwareFramework.subscribes[0].second.onServiceDiscovered(PeerHandle(201), "node-b".toByteArray(), emptyList())
        val routes = mapOf((12 to 201) to AwareFramework.publishes[1].second)

        val all = packet("node-a", "broadcast", 50)
        // A null node id broadcasts; with one discovered peer, the packet arrives exactly once.
        a.send(all, null)
        air(routes)
        assertEquals(listOf(all), gotB)

        // node-z was never discovered, so nothing is handed to the framework.
        a.send(packet("node-a", "node-z", 50), "node-z")
        assertTrue(AwareFramework.sent.isEmpty())

        // Bytes that are no packet are dropped by the receiver.
        AwareFramework.publishes[1].second.onMessageReceived(PeerHandle(5), byteArrayOf(1, 2, 3))
        // The received list still holds only the broadcast.
        assertEquals(listOf(all), gotB)
    }

    @Test
    fun refusesToStartWithoutPermissionsOrRadio() {
        // No permissions are granted yet, so start publishes nothing and the node stays
        // DISCONNECTED.
        val a = node("node-a", 1)
        a.start()
        looper().idle()
        assertEquals(ConnectionState.DISCONNECTED, a.state)
        assertTrue(AwareFramework.publishes.isEmpty())

        grant()
        // With the permissions now granted, the unavailable radio alone keeps the same transport
        // disconnected on its second start.
        shadow.setAvailable(false)
        a.start()
        looper().idle()
        assertEquals(ConnectionState.DISCONNECTED, a.state)
        assertTrue(AwareFramework.publishes.isEmpty())
    }
}
