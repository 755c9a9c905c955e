/*
 * Checks MtuManager's bookkeeping per connection. updateMtu clamps a reported size to the
 * transport's bounds, subtracts that transport's overhead and stores the result under the
 * connection id. getEffectiveMtu, calculateFragmentation and discoverPathMtu then read that stored
 * value. Path MTU discovery runs a suspend probe that the caller passes in, so the test decides
 * which sizes succeed. The same object is also used through the MtuDiscovery interface, where node
 * sizes feed a global minimum and summary stats.
 */
package pro.fenmeto.meshed.protocol

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MtuManager built as protocolModule builds it; Robolectric only because it logs through android.util.Log. */
@RunWith(RobolectricTestRunner::class)
class ProtocolMtuTest {

    @Test
    fun keepsMtuPerTransportAndConnection() {
        val mtu = MtuManager()

        // Each transport's overhead is subtracted after clamping to its bounds
        assertEquals(182, mtu.updateMtu("BLE", "ble-peer", 185))
        assertEquals(8952, mtu.updateMtu("WiFi Direct", "wifi-peer", 10_000))
        // A reported size of 10 still yields 20, so the clamp raises reports that are too small.
        assertEquals(20, mtu.updateMtu("BLE", "tiny-peer", 10))
        // Zigbee still returns a size, yet getEffectiveMtu later shows that nothing was stored for
        // this connection.
        assertEquals(23, mtu.updateMtu("Zigbee", "other-peer", 100))

        assertEquals(182, mtu.getEffectiveMtu("ble-peer"))
        assertEquals(8952, mtu.getEffectiveMtu("wifi-peer"))
        assertEquals(20, mtu.getEffectiveMtu("other-peer")) // unknown transport stored nothing
        assertEquals(1232, mtu.getOptimalMtu("Thread"))

        // 500 bytes over 182-byte fragments
        val plan = mtu.calculateFragmentation(500, "ble-peer")
        // Two full 182-byte fragments carry 364 bytes, which leaves 136 for the third. The
        // overhead is 8 bytes per fragment: 3 × 8 = 24.
        assertEquals(3, plan.fragmentCount)
        assertEquals(136, plan.lastFragmentSize)
        assertEquals(24, plan.overhead)

        assertEquals("BLE", mtu.suggestTransport(100))
        assertEquals("UWB", mtu.suggestTransport(1000))
        assertNull(mtu.suggestTransport(2000))
    }

    @Test
    fun pathMtuDiscoveryFindsTheLargestAcceptedSize() = runBlocking {
        val mtu = MtuManager()
        mtu.updateMtu("WiFi Direct", "wifi-peer", 1500)
        mtu.updateMtu("BLE", "ble-peer", 185)
        val probes = mutableListOf<Int>()
        val probe: suspend (Int) -> MtuManager.ProbeResult = { size ->
            probes += size
            MtuManager.ProbeResult(size, success = size <= 1400, rtt = 5)
        }

        // The result, 1352, is 48 below 1400, the largest size the probe accepts.
        assertEquals(1352, mtu.discoverPathMtu("wifi-peer", probe))

        assertTrue(probes.all { it in 576..1500 })
        // Both 1400 and 1401 are probed, so the boundary is pinned exactly. At most 11 probes over
        // the 925 sizes means the range is narrowed, not stepped through one size at a time.
        assertTrue(1400 in probes && 1401 in probes)
        assertTrue(probes.size <= 11)
        assertEquals(1352, mtu.getEffectiveMtu("wifi-peer"))
        assertEquals(true, mtu.getConnectionStats("wifi-peer")!!["confirmed"])

        // BLE does not support PMTU discovery, and an unknown connection gets the fallback: no probes
        probes.clear()
        assertEquals(182, mtu.discoverPathMtu("ble-peer", probe))
        assertEquals(20, mtu.discoverPathMtu("unknown", probe))
        assertTrue(probes.isEmpty())
    }

    @Test
    fun mtuDiscoveryTracksNodesAndTheGlobalMinimum() {
        val discovery: MtuDiscovery = MtuManager()

        discovery.updateMtu("n1", 247)
        discovery.updateMtu("n2", 100)

        assertEquals(244, discovery.getMtu("n1"))
        assertEquals(97, discovery.getGlobalMtu())
        // avgMtu is (244 + 97) / 2 = 170.5, truncated to 170.
        assertEquals(MtuStats(minMtu = 97, maxMtu = 244, avgMtu = 170, nodeCount = 2), discovery.getMtuStats())
        assertEquals(mapOf("n1" to 244, "n2" to 97), discovery.getAllMtus())

        discovery.removeMtu("n2")
        assertEquals(244, discovery.getGlobalMtu())
        discovery.clearAll()
        // With no nodes left, the global MTU falls back to 20, the same value an unknown node
        // gets.
        assertEquals(20, discovery.getGlobalMtu())
        assertEquals(20, discovery.getMtu("n1"))
        assertEquals(0, discovery.getMtuStats().nodeCount)
    }
}
