package pro.fenmeto.meshed.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.net.DatagramSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.multi.MultipathTransport
import pro.fenmeto.meshed.transport.multi.MultipathTransport.PathType

/**
 * Two MultipathTransport nodes on this machine, UDP over loopback only: the broadcast address is
 * pointed at 127.0.0.1. The WiFi network both see is announced through Robolectric's
 * ConnectivityManager, which calls back only the requests a network satisfies.
 */
@RunWith(RobolectricTestRunner::class)
class TransportMultipathTest {

    private val nodes = mutableListOf<MultipathTransport>()

    @After
    fun tearDown() = nodes.forEach { it.stop() }

    @Test
    fun multipathSendsAndReceivesUdpBetweenTwoNodesOnLoopback() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetwork.newInstance(71)
        val wifiCaps = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .build()
        val port = DatagramSocket(0).use { it.localPort }

        // Both nodes share the port, as on separate devices; the node bound last receives
        // loopback unicast, so node A starts first and node B second.
        suspend fun startNode(id: String): MultipathTransport {
            val node = MultipathTransport(app, id, port, broadcastAddress = "127.0.0.1").also { nodes += it }
            node.start()
            shadowOf(connectivity).setNetworkCapabilities(wifi, wifiCaps)
            shadowOf(Looper.getMainLooper()).idle()
            withTimeout(5_000) { while (PathType.WIFI !in node.getPathMetrics()) delay(10) }
            return node
        }
        val nodeA = startNode("node-a")
        val nodeB = startNode("node-b")
        assertEquals(listOf(PathType.WIFI), nodeA.getAvailablePaths())
        assertEquals(ConnectionState.CONNECTED, nodeA.state)

        val received = CompletableDeferred<Packet>()
        nodeB.setPacketListener { received.complete(it) }
        nodeA.send(Packet(source = "node-a", destination = "broadcast", payload = "hello b".toByteArray()), null)

        val packet = withTimeout(5_000) { received.await() }
        assertEquals("hello b", String(packet.payload))
        assertEquals("node-a", packet.source)
        // The sender is recorded right after the listener is called
        withTimeout(5_000) { while (nodeB.getDiscoveredNodes().isEmpty()) delay(10) }
        assertEquals(listOf("node-a" to "127.0.0.1"), nodeB.getDiscoveredNodes().map { it.id to it.address })
        withTimeout(5_000) { while (nodeA.getPathMetrics().getValue(PathType.WIFI).successfulSends < 1) delay(10) }

        // One callback registration per node
        assertEquals(2, shadowOf(connectivity).networkCallbacks.size)
        nodeA.stop()
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertEquals(ConnectionState.DISCONNECTED, nodeA.state)
    }
}
