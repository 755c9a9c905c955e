/*
 * Tests BridgeManager by joining managers through in-memory transports that hand each frame,
 * tagged with the sender's cluster, to the transport registered for the target cluster. Each test
 * builds a fresh shared map of transports and starts the managers. It then waits until every
 * transport's flow has a collector, because frames emitted before that are lost. Only then does it
 * subscribe to bridgedPackets and send. The first test checks unicast and broadcast delivery and
 * the connect flag. The second checks that unknown nodes, unlinked clusters and malformed frames
 * yield nothing, and that later valid frames still pass.
 */
package pro.fenmeto.meshed.bridge

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.PacketSerializer

/** BridgeManager with a BridgeTransport that plays the link between clusters. */
class BridgeClusterBridgingTest {

    /** Hands each frame to the transport of the cluster it is sent to, tagged with the sender's cluster. */
    private class LinkedBridgeTransport(
        private val local: ClusterId,
        private val links: MutableMap<ClusterId, LinkedBridgeTransport>,
    ) : BridgeTransport {
        /**
         * Registering in init makes a transport reachable as soon as it is built, and a second
         * transport for the same cluster id replaces the first in the shared map.
         */
        init { links[local] = this }
        /**
         * connect and disconnect only flip this flag, so the test reads it to see that start
         * connects and stop disconnects.
         */
        override val isConnected = MutableStateFlow(false)
        /**
         * With no replay, a frame emitted while nothing collects is dropped, and the 16 extra
         * slots let emit return without waiting on a slow collector.
         */
        override val receivedPackets = MutableSharedFlow<Pair<ClusterId, ByteArray>>(extraBufferCapacity = 16)
        override suspend fun connect() { isConnected.value = true }
        override suspend fun disconnect() { isConnected.value = false }
        override suspend fun sendToCluster(clusterId: ClusterId, data: ByteArray) {
            // A cluster with no registered transport gives null here, so the frame vanishes
            // silently, which is how routing to c produces nothing.
            links[clusterId]?.receivedPackets?.emit(local to data)
        }
        override suspend fun broadcast(data: ByteArray) {
            // Every registered transport except the sender's gets the frame; with only a and b
            // linked, a broadcast from a reaches b alone.
            links.filterKeys { it != local }.values.forEach { it.receivedPackets.emit(local to data) }
        }
    }

    private val a = ClusterId("cluster-a")
    private val b = ClusterId("cluster-b")
    /**
     * No test registers a transport for c, so c stands for a cluster with no link.
     */
    private val c = ClusterId("cluster-c")

    /** start() collects the transport's frames on its own coroutine: wait until both managers listen. */
    private suspend fun awaitListening(links: Map<ClusterId, LinkedBridgeTransport>) = withTimeout(5_000) {
        // subscriptionCount rises once start has attached a collector; the 5 second timeout fails
        // the test if a manager never listens.
        links.values.forEach { link -> link.receivedPackets.subscriptionCount.first { it > 0 } }
    }

    @Test
    fun packetsReachTheOtherClusterByRouteAndBroadcast() = runBlocking<Unit> {
        val links = mutableMapOf<ClusterId, LinkedBridgeTransport>()
        val managerA = BridgeManager(a, LinkedBridgeTransport(a, links))
        val managerB = BridgeManager(b, LinkedBridgeTransport(b, links))
        managerA.start()
        managerB.start()
        awaitListening(links)
        assertTrue(links.getValue(a).isConnected.value)

        managerA.updateClusterInfo(ClusterInfo(b, bridgeNodeId = "gw-b", reachableNodes = setOf("node-b1", "node-b2")))
        assertEquals(b, managerA.findClusterForNode("node-b2"))
        assertEquals("gw-b", managerA.knownClusters.value.getValue(b).bridgeNodeId)

        // UNDISPATCHED runs the collection up to its first suspension right here, so it is already
        // subscribed before the two sends; take(2) ends it after exactly two packets.
        val received = async(start = CoroutineStart.UNDISPATCHED) { managerB.bridgedPackets.take(2).toList() }
        val unicast = Packet(source = "node-a1", destination = "node-b2", payload = "to b2".toByteArray())
        // The not-null assertion relies on the lookup checked just above, which returns b.
        managerA.routeToRemoteCluster(unicast, managerA.findClusterForNode("node-b2")!!)
        val broadcast = Packet(source = "node-a1", destination = "broadcast", payload = "to all".toByteArray())
        managerA.broadcastToAllClusters(broadcast)

        // The unicast is expected first because both packets go out in that order from one
        // coroutine over one flow.
        val (first, second) = withTimeout(5_000) { received.await() }
        assertEquals(a, first.sourceCluster)
        assertEquals(b, first.targetCluster)
        assertEquals(unicast.id, first.originalPacket.id)
        assertArrayEquals("to b2".toByteArray(), first.originalPacket.payload)
        assertEquals(a, second.sourceCluster)
        // A broadcast carries no target cluster, unlike the unicast whose target is b.
        assertNull(second.targetCluster)
        assertEquals(broadcast.id, second.originalPacket.id)

        managerA.stop()
        assertFalse(links.getValue(a).isConnected.value)
        managerB.stop()
    }

    @Test
    fun unknownClustersNodesAndBadFramesAreRefused() = runBlocking<Unit> {
        val links = mutableMapOf<ClusterId, LinkedBridgeTransport>()
        val managerA = BridgeManager(a, LinkedBridgeTransport(a, links))
        val managerB = BridgeManager(b, LinkedBridgeTransport(b, links))
        managerA.start()
        managerB.start()
        awaitListening(links)
        managerA.updateClusterInfo(ClusterInfo(b, bridgeNodeId = "gw-b", reachableNodes = setOf("node-b1")))

        // No known cluster reaches this node, and a cluster with no link gets nothing.
        assertNull(managerA.findClusterForNode("node-x"))
        // Both the destination node-c1 and the cluster c used below are unknown to every
        // transport, so nothing can be delivered.
        val packet = Packet(source = "node-a1", destination = "node-c1", payload = byteArrayOf(1))
        // withTimeoutOrNull yields null if no packet arrives in 300 ms; that window covers the
        // route to c and both malformed frames emitted below.
        val nothing = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeoutOrNull(300) { managerB.bridgedPackets.first() }
        }
        managerA.routeToRemoteCluster(packet, c)
        // Frames that are too short or carry no valid packet are dropped by the receiver.
        val toB = links.getValue(b).receivedPackets
        toB.emit(a to byteArrayOf(0, 0))
        toB.emit(a to (byteArrayOf(1, 'a'.code.toByte(), 0) + byteArrayOf(9, 9, 9, 9)))
        assertNull(nothing.await())

        // A later valid frame still goes through.
        val next = async(start = CoroutineStart.UNDISPATCHED) { managerB.bridgedPackets.first() }
        // The sender tag here is c even though c has no transport, and the assertion below expects
        // sourceCluster to equal that tag.
        toB.emit(c to (byteArrayOf(0, 0) + PacketSerializer.serialize(packet)))
        assertEquals(c, withTimeout(5_000) { next.await() }.sourceCluster)

        // Without a transport the manager starts nothing and sends nothing.
        val isolated = BridgeManager(c, null)
        // These calls have no assertions, so they must only return without throwing.
        isolated.start()
        isolated.routeToRemoteCluster(packet, b)
        isolated.broadcastToAllClusters(packet)

        managerA.stop()
        managerB.stop()
    }
}
