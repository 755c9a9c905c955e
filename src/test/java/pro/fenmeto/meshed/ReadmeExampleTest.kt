/*
 * Runs the README usage flow under Robolectric. The default Bluetooth adapter is enabled and the
 * scan, connect, advertise and fine-location permissions are granted. A mesh made by
 * MeshNetwork.create must reach CONNECTED within 5 s of start and read DISCONNECTED right after
 * close.
 */
package pro.fenmeto.meshed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.ConnectionState

/** The README's usage example, run under Robolectric as the Android host. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun createStartAndClose() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

        val mesh = MeshNetwork.create(app, MeshConfig(deviceId = "node-a", networkKey = ByteArray(16) { it.toByte() }))
        mesh.start()
        // first suspends until the state flow shows CONNECTED, and withTimeout turns a start that
        // never connects into a failure.
        withTimeout(5_000) { mesh.state.first { it == ConnectionState.CONNECTED } }

        mesh.close()
        // state.value is read with no waiting, so close must already have set DISCONNECTED by the
        // time it returns.
        assertEquals(ConnectionState.DISCONNECTED, mesh.state.value)
    }
}
