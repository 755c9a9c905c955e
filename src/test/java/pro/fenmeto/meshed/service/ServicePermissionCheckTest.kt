/*
 * Tests PermissionChecker and PermissionHelper against the shadow application's runtime
 * permissions, and checks the library manifest against them. The first test moves from no
 * permissions granted, to some, to all, and compares the missing lists, including their order, for
 * each transport key. The second test parses src/main/AndroidManifest.xml with a namespace-aware
 * DOM parser and requires every checked permission, plus the service's own permissions, to be
 * declared there, along with exactly one service element. The last test grants only
 * PermissionHelper.getRequiredPermissions() and expects a fresh MeshNetwork to reach CONNECTED.
 * Only the last test creates a network, so it alone closes it and calls stopKoin.
 */
package pro.fenmeto.meshed.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.w3c.dom.Element
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.MeshConstants
import pro.fenmeto.meshed.utils.PermissionChecker
import pro.fenmeto.meshed.utils.PermissionHelper

/**
 * PermissionChecker and PermissionHelper on SDK 35, with the transport keys the rest of the code uses,
 * and the library manifest that declares what they check.
 */
@RunWith(RobolectricTestRunner::class)
class ServicePermissionCheckTest {

    /**
     * Held as a plain string and used twice: once as the expected UWB entry, once as a grant.
     */
    private val uwb = "android.permission.UWB_RANGING"

    @Test
    fun missingPermissionsAreListedUntilGranted() {
        val app = RuntimeEnvironment.getApplication()

        // Nothing granted: every check answers false and lists what is missing.
        assertFalse(PermissionChecker.hasBlePermissions(app))
        assertFalse(PermissionChecker.hasWifiDirectPermissions(app))
        assertFalse(PermissionChecker.hasWifiAwarePermissions(app))
        assertFalse(PermissionChecker.hasUwbPermissions(app))
        // With nothing granted, the combined check is false as well.
        assertFalse(PermissionHelper.hasAllPermissions(app))
        // assertEquals on lists also checks order, so the missing BLE permissions must come back
        // in exactly this sequence.
        assertEquals(
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
            PermissionChecker.getMissingPermissions(app, MeshConstants.Transports.BLE),
        )
        val wifi = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        // MeshConstants' keys and the transports' own keys name the same set.
        assertEquals(wifi, PermissionChecker.getMissingPermissions(app, MeshConstants.Transports.WIFI_DIRECT))
        assertEquals(wifi, PermissionChecker.getMissingPermissions(app, MeshConstants.Transports.WIFI_AWARE))
        // The raw key "wifi_direct" must give the same list as the MeshConstants key.
        assertEquals(wifi, PermissionChecker.getMissingPermissions(app, "wifi_direct"))
        assertEquals(listOf(uwb), PermissionChecker.getMissingPermissions(app, MeshConstants.Transports.UWB))
        // An unknown key yields an empty list rather than an error, so it counts as nothing
        // missing.
        assertEquals(emptyList<String>(), PermissionChecker.getMissingPermissions(app, "unknown"))
        try {
            PermissionHelper.checkPermissions(app)
            // fail is reached only if no exception was thrown; its AssertionError is not caught by
            // the SecurityException handler below.
            fail("checkPermissions must throw while Bluetooth permissions are missing")
        } catch (e: SecurityException) {
            // The message joins the missing BLE permissions with ", " in the same order
            // getMissingPermissions returns them.
            assertEquals(
                "Missing required Bluetooth permissions: android.permission.BLUETOOTH_SCAN, " +
                    "android.permission.BLUETOOTH_CONNECT, android.permission.BLUETOOTH_ADVERTISE, " +
                    "android.permission.ACCESS_FINE_LOCATION",
                e.message,
            )
        }

        // Part granted: only the rest is listed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        // Only the two permissions still ungranted are listed, in their original relative order.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
            PermissionChecker.getMissingPermissions(app, MeshConstants.Transports.BLE),
        )

        // All granted: every check answers true and nothing is missing.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            uwb,
        )
        // After the second grant, every permission any check needs has been granted.
        assertTrue(PermissionChecker.hasBlePermissions(app))
        assertTrue(PermissionChecker.hasWifiDirectPermissions(app))
        assertTrue(PermissionChecker.hasWifiAwarePermissions(app))
        assertTrue(PermissionChecker.hasUwbPermissions(app))
        assertTrue(PermissionHelper.hasAllPermissions(app))
        // With everything granted, checkPermissions returns without throwing.
        PermissionHelper.checkPermissions(app)
        for (key in listOf(MeshConstants.Transports.BLE, MeshConstants.Transports.WIFI_DIRECT,
                MeshConstants.Transports.WIFI_AWARE, MeshConstants.Transports.UWB)) {
            // Every transport key now reports an empty missing list.
            assertEquals(emptyList<String>(), PermissionChecker.getMissingPermissions(app, key))
        }
    }

    @Test
    fun libraryManifestDeclaresServiceAndEveryCheckedPermission() {
        val app = RuntimeEnvironment.getApplication()
        val android = "http://schemas.android.com/apk/res/android"
        // Namespace awareness is required for getAttributeNS to read the android:name attributes;
        // the file path is relative to the working directory of the test run.
        val manifest = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(File("src/main/AndroidManifest.xml"))
        val uses = manifest.getElementsByTagName("uses-permission")
        // Collects the android:name value of every uses-permission element into a set.
        val declared = (0 until uses.length).map { (uses.item(it) as Element).getAttributeNS(android, "name") }.toSet()

        // What the transports check (nothing granted yet, so all of it is listed) and what the service needs.
        val checked = listOf(MeshConstants.Transports.BLE, MeshConstants.Transports.WIFI_DIRECT,
            MeshConstants.Transports.WIFI_AWARE, MeshConstants.Transports.UWB)
            .flatMap { PermissionChecker.getMissingPermissions(app, it) } + PermissionHelper.getRequiredPermissions()
        val service = listOf(Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE, Manifest.permission.POST_NOTIFICATIONS)
        // The set difference is empty only when each checked or needed permission is declared; the
        // manifest may still declare extra permissions.
        assertEquals(emptySet<String>(), (checked + service).toSet() - declared)

        val services = manifest.getElementsByTagName("service")
        // Exactly one service element is allowed, and it must be MeshNetworkService.
        assertEquals(1, services.length)
        val declaredService = services.item(0) as Element
        assertEquals(MeshNetworkService::class.java.name, declaredService.getAttributeNS(android, "name"))
        // The foreground type connectedDevice goes with the FOREGROUND_SERVICE_CONNECTED_DEVICE
        // permission checked above.
        assertEquals("connectedDevice", declaredService.getAttributeNS(android, "foregroundServiceType"))
    }

    @Test
    fun grantingExactlyTheHelpersListLetsTheNetworkConnect() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // getRequiredPermissions returns an array, spread into the vararg; no other permission is
        // granted.
        shadowOf(app).grantPermissions(*PermissionHelper.getRequiredPermissions())
        val mesh = MeshNetwork.create(app, MeshConfig(deviceId = "node-a"))
        try {
            mesh.start()
            withTimeout(5_000) { mesh.state.first { it == ConnectionState.CONNECTED } }
        } finally {
            // Runs even when the wait times out, so neither the network nor the Koin context
            // carries over into the next test.
            mesh.close()
            stopKoin()
        }
    }
}
