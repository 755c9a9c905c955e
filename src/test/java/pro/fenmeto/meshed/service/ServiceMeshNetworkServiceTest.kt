/*
 * Robolectric tests that drive MeshNetworkService along the same path the system uses. The
 * companion start and stop helpers only queue an intent on the shadow application; the test takes
 * that intent and hands it to a ServiceController. The test then checks the foreground
 * notification, the wake lock, the binder and the MeshNetwork the binder returns. setUp enables
 * the shadow adapter, grants the four BLE permissions and runs MeshNetworkInitializer.init, and
 * tearDown undoes this, so the order inside each test is start, observe, then destroy. Network
 * progress is read from its state flow and from the notification text, both with five-second
 * limits, so a stuck start fails the test instead of hanging it.
 */
package pro.fenmeto.meshed.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.MeshNetworkInitializer
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.testutil.BleRadio

/** MeshNetworkService as the Android host runs it, after the app's MeshNetworkInitializer.init. */
@RunWith(RobolectricTestRunner::class)
class ServiceMeshNetworkServiceTest {

    /**
     * Set in setUp before each test, so every helper below reads the current test's application.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The adapter is enabled and the permissions are granted before init, and the tests that
        // expect CONNECTED depend on both; the permission test denies them again afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        MeshNetworkInitializer.init(app)
    }

    @After
    fun tearDown() {
        // Shutdown comes first, then stopKoin clears Koin's global context, which would otherwise
        // carry over between tests in the same process.
        MeshNetworkInitializer.shutdown()
        stopKoin()
    }

    /** Sends START through the companion helper and hands the started intent to the service, as the system does. */
    private fun startService(deviceId: String, networkKey: ByteArray? = null): ServiceController<MeshNetworkService> {
        MeshNetworkService.start(app, deviceId, networkKey)
        // start has only queued the intent; the service does not run until the test builds it with
        // that intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MeshNetworkService.ACTION_START, intent.action)
        // create() followed by startCommand(flags 0, startId 1) follows the system's order of
        // onCreate, then onStartCommand.
        return Robolectric.buildService(MeshNetworkService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Returns whatever is currently posted under NOTIFICATION_ID, or null when nothing is posted;
     * a later update replaces it under the same id.
     */
    private fun shownNotification() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(MeshNotificationManager.NOTIFICATION_ID)

    private suspend fun waitForNotificationText(text: String) = withTimeout(5_000) {
        // The text changes asynchronously as the network state moves, so this polls every 20 ms;
        // the safe calls treat a missing notification as not yet matching.
        while (shownNotification()?.extras?.getCharSequence("android.text")?.toString() != text) delay(20)
    }

    @Test
    fun startRunsNetworkInForegroundWithNotificationWakeLockAndBinder() = runBlocking<Unit> {
        val controller = startService("node-a")
        val service = controller.get()

        // Foreground notification on the service's channel, with title, text and a Stop action.
        val shadowService = shadowOf(service)
        assertEquals(MeshNotificationManager.NOTIFICATION_ID, shadowService.lastForegroundNotificationId)
        val notification = shadowService.lastForegroundNotification
        assertEquals(MeshNotificationManager.CHANNEL_ID, notification.channelId)
        // The channel must exist on NotificationManager itself, and not only be named on the
        // notification.
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(MeshNotificationManager.CHANNEL_ID))
        assertEquals("Mesh Network", notification.extras.getCharSequence("android.title").toString())
        assertEquals("Connected to mesh network", notification.extras.getCharSequence("android.text").toString())
        assertEquals(17301632, notification.smallIcon.resId)
        // single() also fails when there are no actions or more than one, so exactly one action
        // must be present.
        assertEquals("Stop", notification.actions.single().title.toString())

        // Wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // The binder hands out the running network for "node-a".
        val binder = service.onBind(Intent(app, MeshNetworkService::class.java)) as MeshNetworkService.MeshBinder
        // The binder hands back the same service instance that the controller created.
        assertSame(service, binder.getService())
        val network = binder.getMeshNetwork()!!
        assertEquals("node-a", network.deviceId)
        // CONNECTED arrives after start returns; first suspends until the flow emits it, or the
        // timeout throws.
        withTimeout(5_000) { network.state.first { it == ConnectionState.CONNECTED } }

        // updateNotification shows the state and the node count, and keeps the Stop action.
        waitForNotificationText("Connected • 0 nodes")
        // The notification rebuilt by the update still carries exactly one Stop action.
        assertEquals("Stop", shownNotification().actions.single().title.toString())

        controller.destroy()
    }

    @Test
    fun stopActionStopsNetworkWakeLockAndService() = runBlocking<Unit> {
        val controller = startService("node-b")
        val service = controller.get()
        // A null intent is enough here, because the binder's answer does not come from the bind
        // intent.
        val binder = service.onBind(null) as MeshNetworkService.MeshBinder
        val network = binder.getMeshNetwork()!!
        withTimeout(5_000) { network.state.first { it == ConnectionState.CONNECTED } }
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // A single registered scan callback shows the BLE transport is scanning once.
        assertEquals(1, scanner.scanCallbacks.size)

        // MeshNetworkService.stop sends the same command as the notification's Stop action.
        MeshNetworkService.stop(app)
        // stop has only queued the STOP intent; it is not delivered to the service here.
        val stopIntent = shadowOf(app).nextStartedService
        assertEquals(MeshNetworkService.ACTION_STOP, stopIntent.action)
        // Waiting for the updated text means the action read next comes from the rebuilt
        // notification.
        waitForNotificationText("Connected • 0 nodes")
        val stopPending = shownNotification().actions.single().actionIntent
        // A service PendingIntent means a tap goes to onStartCommand, the same route stop uses.
        assertTrue(shadowOf(stopPending).isServiceIntent)
        val stopAction = shadowOf(stopPending).savedIntent
        assertEquals(stopIntent.action, stopAction.action)
        // Matching action and component mean tapping Stop is the same command as calling stop.
        assertEquals(stopIntent.component, stopAction.component)

        // The user taps Stop.
        controller.withIntent(stopAction).startCommand(0, 2)
        // The shadow only records stopSelf; Robolectric does not destroy the service by itself, so
        // the test does that next.
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The system destroys a service that stopped itself: the network's transport stops scanning.
        controller.destroy()
        // An emptied callback list shows the transport stopped scanning when the service was
        // destroyed.
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // After destroy, a client that still holds the binder gets no network.
        assertNull(binder.getMeshNetwork())
    }

    @Test
    fun withoutPermissionsTransportRefusesToStart() = runBlocking<Unit> {
        // Denies the permissions setUp granted, before the service is started.
        shadowOf(app).denyPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val controller = startService("node-c")
        // The network is still created and handed out even though its transport cannot start.
        val network = (controller.get().onBind(null) as MeshNetworkService.MeshBinder).getMeshNetwork()!!

        waitForNotificationText("Disconnected • 0 nodes")
        // The state stays DISCONNECTED instead of moving on to CONNECTED.
        assertEquals(ConnectionState.DISCONNECTED, network.state.value)
        // The BLE transport returned before scanning.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())

        controller.destroy()
    }

    @Test
    fun networkStartedWithKeySendsToAPeer() = runBlocking<Unit> {
        val radio = BleRadio()
        // A 16-byte key filled with 0 to 15; the service's network and the peer are given the same
        // array.
        val key = ByteArray(16) { it.toByte() }
        val controller = startService("node-a", key)
        val network = (controller.get().onBind(null) as MeshNetworkService.MeshBinder).getMeshNetwork()!!
        // The start lambda is empty because the service has already started this network.
        val stationA = radio.station(network, "00:00:00:00:00:0A") {}
        // The peer is created directly, outside the service, with its own deviceId and the shared
        // key.
        val peer = MeshNetwork.create(app, MeshConfig(deviceId = "node-b", networkKey = key))
        // UNDISPATCHED makes the collector subscribe to messages before the link and the send, so
        // the first message cannot be emitted while nobody is collecting.
        val received = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { peer.messages.first() } }
        radio.link(stationA, radio.station(peer, "00:00:00:00:00:0B") { peer.start() })

        // The message is addressed by the peer's deviceId, not by its radio address.
        network.sendMessage("hello".encodeToByteArray(), "node-b")
        assertEquals("hello", received.await().data.decodeToString())

        peer.close()
        controller.destroy()
        // The radio's thread is shut down last, after both nodes have stopped using it.
        radio.close()
    }

    @Test
    fun stickyRestartWithoutIntentStopsItself() {
        // After the process was killed, the system recreates the sticky service with a null intent.
        val controller = Robolectric.buildService(MeshNetworkService::class.java).create()
        // onStartCommand is called directly with a null intent, the way a sticky service is
        // restarted.
        controller.get().onStartCommand(null, 0, 1)
        // With no command to act on, the service stops itself instead of running a network with no
        // deviceId.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }

    @Test
    fun secondStartThenStopLeavesNoNetworkRunning() = runBlocking<Unit> {
        val controller = startService("node-d")
        val first = (controller.get().onBind(null) as MeshNetworkService.MeshBinder).getMeshNetwork()!!
        withTimeout(5_000) { first.state.first { it == ConnectionState.CONNECTED } }

        // A second START with another deviceId arrives while the first network is still running.
        MeshNetworkService.start(app, "node-e")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        MeshNetworkService.stop(app)
        // STOP is delivered as startId 3, after the second start.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        controller.destroy()

        // The first network must end DISCONNECTED even though another START arrived in between.
        assertEquals(ConnectionState.DISCONNECTED, first.state.value)
        // No scan callback is left, so no network from either start is still scanning.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
