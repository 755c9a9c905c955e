/*
 * Exercises UwbTransport and ThreadTransport under Robolectric, where each test picks a
 * manufacturer and model before building a transport. For each transport, one test walks the
 * supported path: start reports CONNECTING then CONNECTED to the state listener, ranging data or
 * Thread data is queried, and stop clears that data. The other test runs a table of manufacturer
 * and model pairs through both isSupported and start. It then checks that a transport refused for
 * its model or permission leaves its listener empty and records nothing.
 */
package pro.fenmeto.meshed.transport

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.thread.ThreadTransport
import pro.fenmeto.meshed.transport.uwb.UwbTransport

/** UWB and Thread call no radio: their support check is by device model, set through ShadowBuild. */
@RunWith(RobolectricTestRunner::class)
class TransportUwbThreadTest {

    /**
     * Robolectric's application context, which every transport here is built on and which receives
     * the permission grants and denials.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The values stay in force for the rest of the test method, so every transport built after a
     * call sees this manufacturer and model.
     */
    private fun model(manufacturer: String, model: String) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
    }

    /**
     * Ten zero bytes of payload; the tests only require send to accept it, not to deliver
     * anything.
     */
    private fun packet() = Packet(source = "node-a", destination = "node-b", payload = ByteArray(10))

    @Test
    fun uwbStartsRangesAndStopsOnASupportedModel() {
        model("Google", "Pixel 7 Pro")
        // Both the model and the grant are needed: the refusal test shows that a supported model
        // without UWB_RANGING stays DISCONNECTED.
        shadowOf(app).grantPermissions("android.permission.UWB_RANGING")
        assertTrue(UwbTransport.isSupported(app))
        val uwb = UwbTransport(app, "node-a")
        val states = mutableListOf<ConnectionState>()
        uwb.setStateListener { states += it }

        uwb.start()
        // Start reaches CONNECTED synchronously; no looper is run between start and this check.
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
        assertTrue(uwb.isFira3Available())

        uwb.startRangingToPeer(byteArrayOf(0x12, 0x34), "node-b")
        uwb.startRangingToPeer(byteArrayOf(0x56, 0x78), "node-c")
        // A null node id adds no node, so only node-b and node-c are listed below.
        uwb.startRangingToPeer(byteArrayOf(0x00), null)
        assertEquals(setOf("node-b", "node-c"), uwb.getDiscoveredNodes().map { it.id }.toSet())
        val distances = uwb.getNodesWithDistance()
        assertEquals(setOf("node-b", "node-c"), distances.keys)
        // The distances are not fixed values, so only their range of 1 up to but not including 50
        // is checked.
        distances.values.forEach { assertTrue("distance $it", it >= 1f && it < 50f) }
        assertEquals(distances["node-b"], uwb.getDistanceToNode("node-b"))
        uwb.send(packet(), "node-b") // ranging only: logs, carries nothing

        // Stopping one peer removes both its distance and its node entry and leaves the other peer
        // in place.
        uwb.stopRangingToPeer("node-b")
        assertNull(uwb.getDistanceToNode("node-b"))
        assertEquals(listOf("node-c"), uwb.getDiscoveredNodes().map { it.id })

        uwb.stop()
        // The second stop adds no state, so the listener holds exactly three: CONNECTING,
        // CONNECTED and DISCONNECTED.
        uwb.stop()
        assertEquals(ConnectionState.DISCONNECTED, uwb.state)
        assertEquals(ConnectionState.DISCONNECTED, states.last())
        assertEquals(3, states.size)
        assertTrue(uwb.getNodesWithDistance().isEmpty())
        // After stop, ranging is refused again, so no node comes back.
        uwb.startRangingToPeer(byteArrayOf(0x12), "node-b")
        assertTrue(uwb.getDiscoveredNodes().isEmpty())
    }

    @Test
    fun uwbSupportByModelAndRefusals() {
        shadowOf(app).grantPermissions("android.permission.UWB_RANGING")
        // Each row goes through both isSupported and start, so the two must agree; the permission
        // is granted once for the whole table.
        for ((manufacturer, name, supported) in listOf(
            Triple("Google", "Pixel 6", true), Triple("Google", "Pixel 8 Pro", true), Triple("samsung", "SM-S918B", true),
            Triple("Google", "Pixel 9", false), Triple("samsung", "Galaxy", false), Triple("robolectric", "robolectric", false),
        )) {
            model(manufacturer, name)
            assertEquals("$manufacturer $name", supported, UwbTransport.isSupported(app))
            val uwb = UwbTransport(app, "node-a")
            uwb.start()
            assertEquals("$manufacturer $name", supported, uwb.state == ConnectionState.CONNECTED)
        }

        // An unsupported model refuses to start and to range.
        val other = UwbTransport(app, "node-a")
        // The last table row, robolectric/robolectric, is still set, so this transport is built on
        // an unsupported model.
        val states = mutableListOf<ConnectionState>()
        other.setStateListener { states += it }
        other.start()
        other.startRangingToPeer(byteArrayOf(1), "node-b")
        assertTrue(states.isEmpty())
        assertTrue(other.getDiscoveredNodes().isEmpty())

        // A supported model without UWB_RANGING refuses to start.
        model("Google", "Pixel 7")
        // Denying after the earlier grant makes the permission, not the model, decide the outcome.
        shadowOf(app).denyPermissions("android.permission.UWB_RANGING")
        val denied = UwbTransport(app, "node-a")
        denied.start()
        assertEquals(ConnectionState.DISCONNECTED, denied.state)
        denied.startRangingToPeer(byteArrayOf(1), "node-b")
        // Ranging on the refused transport records no distance.
        assertNull(denied.getDistanceToNode("node-b"))
    }

    @Test
    fun threadStartsStoresCredentialsAndReportsDiagnosticsOnASupportedModel() {
        // Thread's code checks no permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.UWB_RANGING")
        // The Thread list differs from UWB's: Pixel 9 is refused for UWB above, while Pixel 9 Pro
        // is accepted here and Pixel 8 is refused below.
        model("Google", "Pixel 9 Pro")
        assertTrue(ThreadTransport.isSupported(app))
        val thread = ThreadTransport(app, "node-a")
        val states = mutableListOf<ConnectionState>()
        thread.setStateListener { states += it }
        // Diagnostics are null until start.
        assertNull(thread.getDiagnostics())

        val credentials = byteArrayOf(1, 2, 3, 4)
        thread.joinNetwork(credentials) // needs the hardware, not start
        thread.start()
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
        // The same array instance is returned, not a copy, and joining before start is enough for
        // it to survive start.
        assertSame(credentials, thread.getThreadCredentials())

        // After start the diagnostics hold fixed values: role REED, the rloc16 strings of the node
        // and its two neighbours, and a link quality of 200.
        val diagnostics = thread.getDiagnostics()!!
        assertEquals(ThreadTransport.ThreadRole.REED, diagnostics.role)
        assertEquals("0xc800", diagnostics.rloc16)
        assertEquals(listOf("0xc801", "0xc802"), diagnostics.neighborTable.map { it.rloc16 })
        assertEquals(200, diagnostics.linkQuality)
        // Nothing is asserted about these calls except that they do not throw and that no node is
        // discovered afterwards.
        thread.setThreadRole(ThreadTransport.ThreadRole.SED)
        thread.enableBorderRouter()
        thread.startCommissioning()
        thread.send(packet(), "node-b")
        assertTrue(thread.getDiscoveredNodes().isEmpty())

        thread.stop()
        assertEquals(ConnectionState.DISCONNECTED, thread.state)
        // Stop clears the stored credentials and the diagnostics as well as the state.
        assertNull(thread.getThreadCredentials())
        assertNull(thread.getDiagnostics())
    }

    @Test
    fun threadSupportByModelAndRefusals() {
        // Samsung appears with both upper-case and lower-case manufacturer spellings, and both
        // rows are expected to be supported.
        for ((manufacturer, name, supported) in listOf(
            Triple("Google", "Pixel 10", true), Triple("samsung", "Galaxy S25 Ultra", true), Triple("Samsung", "Galaxy S26", true),
            Triple("Google", "Pixel 8", false), Triple("samsung", "SM-S918B", false), Triple("robolectric", "robolectric", false),
        )) {
            model(manufacturer, name)
            assertEquals("$manufacturer $name", supported, ThreadTransport.isSupported(app))
            val thread = ThreadTransport(app, "node-a")
            thread.start()
            assertEquals("$manufacturer $name", supported, thread.state == ConnectionState.CONNECTED)
        }

        // On an unsupported model, start, join and diagnostics all refuse.
        val thread = ThreadTransport(app, "node-a")
        val states = mutableListOf<ConnectionState>()
        thread.setStateListener { states += it }
        thread.start()
        // joinNetwork is refused on an unsupported model, so the byte array is not stored.
        thread.joinNetwork(byteArrayOf(9))
        assertTrue(states.isEmpty())
        assertNull(thread.getThreadCredentials())
        assertNull(thread.getDiagnostics())
        // The state is only checked to be something other than CONNECTED.
        assertFalse(thread.state == ConnectionState.CONNECTED)
    }
}
