/*
 * Checks which pool entry the two selectors return for a given packet size, battery mode, explicit
 * transport type, traffic class and peer capability. It also checks how CapabilityManager sorts
 * capability traffic from data. Radio is an inert, always-connected Transport told apart only by
 * identity, so assertSame shows which slot won. The local and peer capability records set all five
 * boolean flags, so where a selection skips a transport, the cause is a selection rule rather than
 * a flag the peer lacks.
 */
package pro.fenmeto.meshed.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.fenmeto.meshed.config.BatteryMode
import pro.fenmeto.meshed.config.TransportType
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.routing.qos.TrafficClass
import pro.fenmeto.meshed.transport.common.CapabilityManager
import pro.fenmeto.meshed.transport.common.EnhancedTransportSelector
import pro.fenmeto.meshed.transport.common.TransportSelector

/**
 * Transport selection (EnhancedTransportSelector, TransportSelector) and the capability rules the
 * hybrid transport rests on. The pool entries are the user's transports: the selectors only pick one.
 */
@RunWith(RobolectricTestRunner::class)
class TransportSelectionRulesTest {

    /**
     * An inert, always-connected transport; the selectors' choices are checked by identity with
     * assertSame.
     */
    private class Radio(override val transportType: String) : Transport {
        override val state = ConnectionState.CONNECTED
        override val isInternetCapable = false
        override fun start() {}
        override fun stop() {}
        override fun send(packet: Packet, nodeId: String?) {}
        override fun getDiscoveredNodes(): List<Node> = emptyList()
        override fun setPacketListener(listener: (Packet) -> Unit) {}
        override fun setStateListener(listener: (ConnectionState) -> Unit) {}
    }

    private val ble = Radio("ble")
    private val aware = Radio("aware")
    private val direct = Radio("direct")
    private val uwb = Radio("uwb")
    private val thread = Radio("thread")
    /**
     * Five true flags for the local device. peer is the same record under another id, so both
     * sides share them.
     */
    private val everything = TransportCapability("me", true, true, true, true, true)
    private val peer = everything.copy(deviceId = "peer")

    private fun packet(size: Int) = Packet(source = "me", destination = "peer", payload = ByteArray(size))

    /**
     * Builds the context with the given size, traffic class and peer, over a pool filled in the
     * slot order ble, aware, direct, uwb, thread.
     */
    private fun EnhancedTransportSelector.pick(size: Int, peerCap: TransportCapability? = peer, tc: TrafficClass? = null) =
        selectBest(
            EnhancedTransportSelector.SelectionContext(packet(size), trafficClass = tc, peerCapability = peerCap),
            EnhancedTransportSelector.TransportPool(ble, aware, direct, uwb, thread)
        )

    @Test
    fun enhancedSelectorFollowsExplicitTypeThenBatteryMode() {
        val explicit = EnhancedTransportSelector(everything, BatteryMode.ULTRA_LOW, TransportType.WIFI_DIRECT)
        // An explicit transport type overrides the ULTRA_LOW battery mode.
        assertSame(direct, explicit.pick(100))

        val ultraLow = EnhancedTransportSelector(everything, BatteryMode.ULTRA_LOW)
        // ULTRA_LOW keeps even a 20,000-byte packet on BLE.
        assertSame(ble, ultraLow.pick(20_000))

        val balanced = EnhancedTransportSelector(everything, BatteryMode.BALANCED)
        // In BALANCED mode, 800 bytes go to Thread, 2,000 to Wi-Fi Aware and 12,000 back to BLE.
        assertSame(thread, balanced.pick(800))
        assertSame(aware, balanced.pick(2_000))
        assertSame(ble, balanced.pick(12_000))

        val performance = EnhancedTransportSelector(everything, BatteryMode.PERFORMANCE)
        assertSame(uwb, performance.pick(100))
        assertSame(thread, performance.pick(800))
        // In PERFORMANCE mode, 10,240 bytes (10 × 1024) still go to Aware, and one byte more goes
        // to Direct.
        assertSame(aware, performance.pick(10_240))
        assertSame(direct, performance.pick(10_241))
        assertEquals(BatteryMode.PERFORMANCE, performance.getSelectionStats().batteryMode)
    }

    @Test
    fun enhancedSelectorFallsThroughMissingSlotsAndHonoursTrafficClass() {
        // HYBRID has no pool slot, so the battery mode decides; an unknown peer never gets UWB/Thread
        val hybridOverride = EnhancedTransportSelector(everything, BatteryMode.PERFORMANCE, TransportType.HYBRID)
        assertSame(uwb, hybridOverride.pick(100))
        assertSame(ble, hybridOverride.pick(100, peerCap = null))
        // Without peer capabilities, a 20,000-byte packet still goes to Direct.
        assertSame(direct, hybridOverride.pick(20_000, peerCap = null))

        // A traffic class is asked before the battery mode
        val ultraLow = EnhancedTransportSelector(everything, BatteryMode.ULTRA_LOW)
        // BULK overrides ULTRA_LOW's preference for BLE; REALTIME picks UWB and BEST_EFFORT picks
        // BLE.
        assertSame(direct, ultraLow.pick(20_000, tc = TrafficClass.BULK))
        assertSame(uwb, ultraLow.pick(100, tc = TrafficClass.REALTIME))
        assertSame(ble, ultraLow.pick(100, tc = TrafficClass.BEST_EFFORT))

        // With an empty pool nothing is chosen
        assertNull(
            ultraLow.selectBest(
                EnhancedTransportSelector.SelectionContext(packet(100)),
                EnhancedTransportSelector.TransportPool(null, null, null, null, null)
            )
        )
    }

    @Test
    fun hybridSelectorPicksBySizeAndSharedCapabilities() {
        // TransportSelector takes the local capability at construction and the peer capability on
        // each call.
        val selector = TransportSelector(everything)
        val pool = TransportSelector.TransportPool(ble, aware, direct, uwb, thread)
        assertSame(thread, selector.selectBest(packet(100), peer, pool))
        // Shared Thread wins for 100 bytes; with Thread removed from the peer, UWB takes it.
        assertSame(uwb, selector.selectBest(packet(100), peer.copy(hasThread = false), pool))
        // At 500 bytes UWB is passed over for BLE even though both sides have it.
        assertSame(ble, selector.selectBest(packet(500), peer.copy(hasThread = false), pool))
        assertSame(ble, selector.selectBest(packet(100), null, pool))
        assertSame(aware, selector.selectBest(packet(2_000), null, pool))
        assertSame(direct, selector.selectBest(packet(20_000), null, pool))
        // A peer record built from an id alone gets BLE even for 20,000 bytes.
        assertSame(ble, selector.selectBest(packet(20_000), TransportCapability("ble-only"), pool))
    }

    @Test
    fun capabilityMessagesAreTheirOwnPacketsAndDataStaysData() {
        val joined = mutableListOf<ByteArray>()
        // Collects the Thread credentials handed over when a capability response is stored.
        val local = CapabilityManager("me", everything).apply { onThreadCredentialsReceived = { joined += it } }
        val remote = CapabilityManager("peer", peer.copy(threadCredentials = byteArrayOf(7, 7)))

        val request = local.createCapabilityRequest("peer")
        assertTrue(remote.isCapabilityMessage(request))
        // A request is answered with SEND_RESPONSE aimed at the requester's id.
        val answer = remote.handleCapabilityMessage(request)!!
        assertEquals(CapabilityManager.ResponseType.SEND_RESPONSE, answer.type)
        assertEquals("me", answer.targetPeerId)

        // A response needs no reply, so the result is null; the response is stored and its
        // credentials reach the callback.
        assertNull(local.handleCapabilityMessage(remote.createCapabilityResponse("me")))
        assertEquals(peer.copy(threadCredentials = byteArrayOf(7, 7)), local.getPeerCapability("peer"))
        assertEquals(listOf(7, 7), joined.single().map { it.toInt() })

        // User data whose first byte is 1, 2 or 3 is not capability traffic
        for (first in 1..3) {
            val data = Packet(source = "peer", destination = "me", payload = byteArrayOf(first.toByte(), 42))
            assertFalse(local.isCapabilityMessage(data))
        }
        // A CONTROL packet whose first byte is 9 is not capability traffic either.
        assertFalse(local.isCapabilityMessage(Packet(source = "p", destination = "me", payload = byteArrayOf(9), type = PacketType.CONTROL)))

        // Expired entries are forgotten
        val shortLived = CapabilityManager("me", everything, cacheExpirationMs = -1)
        shortLived.handleCapabilityMessage(remote.createCapabilityResponse("me"))
        assertNull(shortLived.getPeerCapability("peer"))
    }
}
