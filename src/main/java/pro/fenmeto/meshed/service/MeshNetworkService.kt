/*
 * Runs the mesh network inside an Android service. The companion start helper sends an
 * ACTION_START intent, and onStartCommand routes it to startMesh. startMesh builds a MeshConfig
 * from the given or a random device id and the given network key, closes the network a previous
 * start left running, gets a MeshNetwork from Koin, puts the service in the
 * foreground and then starts the network. Each state change of the network is collected on the
 * service's coroutine scope and turned into notification text. A partial wake lock is taken in
 * onCreate and released in onDestroy, which also closes the network and cancels the scope, and
 * bound clients reach both through MeshBinder.
 */
package pro.fenmeto.meshed.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.ConnectionState

/**
 * Foreground service for maintaining the mesh network connection.
 * Keeps running in the background and holds a wake lock while alive.
 */
class MeshNetworkService : Service() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; the scope lives
     * until onDestroy cancels it, which also ends the state collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null until ACTION_START is handled and again after onDestroy, and MeshBinder hands out this
     * value as is, so bound clients must handle null.
     */
    private var meshNetwork: MeshNetwork? = null
    private var notificationManager: MeshNotificationManager? = null
    private var stateJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private val binder = MeshBinder()

    override fun onCreate() {
        super.onCreate()
        notificationManager = MeshNotificationManager(this)
        notificationManager?.createNotificationChannel()
        // Taken at creation, so the lock is held even while the service is only bound and never
        // started.
        acquireWakeLock()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) stopSelf(startId)
        when (intent?.action) {
            ACTION_START -> startMesh(intent)
            // stopSelf leads to onDestroy, which closes the network and releases the wake lock.
            ACTION_STOP -> stopSelf()
        }
        // After a restart the system may deliver a null intent, which matches neither branch, so
        // no network is started then and the service stops itself above.
        return START_STICKY // Restart if killed
    }

    private fun startMesh(intent: Intent) {
        // Without the extra, each start gets a fresh random UUID, so the device id differs from
        // one start to the next.
        val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID)
            ?: UUID.randomUUID().toString()

        val config = MeshConfig(deviceId = deviceId, networkKey = intent.getByteArrayExtra(EXTRA_NETWORK_KEY))
        // Koin receives config as the parameter of the MeshNetwork definition; the delegate
        // resolves on first access, which is the assignment below.
        val network: MeshNetwork by inject { parametersOf(config) }
        stateJob?.cancel()
        meshNetwork?.close()
        meshNetwork = network

        // Create notification with stop action
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, MeshNetworkService::class.java).apply {
                action = ACTION_STOP
            },
            PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping Stop sends ACTION_STOP back through onStartCommand.
        val notification = notificationManager?.buildNotification(stopIntent = stopIntent)
        // Called before network.start so the foreground promotion that startForegroundService
        // requires does not wait on network startup.
        startForeground(MeshNotificationManager.NOTIFICATION_ID, notification)

        // Update notification based on state
        stateJob = network.state
            .onEach { state ->
                val stateText = when (state) {
                    // The when is used as a value and has no else branch, so each new
                    // ConnectionState needs its own label here to compile.
                    ConnectionState.CONNECTED -> "Connected"
                    ConnectionState.SCANNING -> "Scanning"
                    ConnectionState.CONNECTING -> "Connecting"
                    ConnectionState.DISCONNECTED -> "Disconnected"
                    ConnectionState.ERROR -> "Error"
                }

                // The node count is read only when the state changes, so discovering a node
                // without a state change leaves the shown count as it was.
                notificationManager?.updateNotification(
                    nodeCount = network.discoveredNodes.value.size,
                    state = stateText,
                    stopIntent = stopIntent
                )
            }
            .launchIn(scope)

        // Start mesh network
        network.start()
    }

    override fun onDestroy() {
        meshNetwork?.close()
        meshNetwork = null
        releaseWakeLock()
        // Cancelling the scope stops the collector, so no notification update follows the close.
        scope.cancel()
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MeshNetwork::WakeLock"
        ).apply {
            // acquire has no timeout, so the lock stays held until releaseWakeLock runs.
            acquire()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // Releasing a lock that is not held throws, hence the check.
            if (it.isHeld) {
                it.release()
            }
        }
        wakeLock = null
    }

    inner class MeshBinder : Binder() {
        fun getService(): MeshNetworkService = this@MeshNetworkService
        fun getMeshNetwork(): MeshNetwork? = meshNetwork
    }

    companion object {
        const val ACTION_START = "pro.fenmeto.meshed.START"
        const val ACTION_STOP = "pro.fenmeto.meshed.STOP"
        const val EXTRA_DEVICE_ID = "device_id"
        const val EXTRA_NETWORK_KEY = "network_key"

        /**
         * Start the mesh network service.
         */
        fun start(context: Context, deviceId: String? = null, networkKey: ByteArray? = null) {
            val intent = Intent(context, MeshNetworkService::class.java).apply {
                action = ACTION_START
                deviceId?.let { putExtra(EXTRA_DEVICE_ID, it) }
                networkKey?.let { putExtra(EXTRA_NETWORK_KEY, it) }
            }

            // From API 26 startForegroundService is used, which requires the service to call
            // startForeground soon after; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Stop the mesh network service.
         */
        fun stop(context: Context) {
            val intent = Intent(context, MeshNetworkService::class.java).apply {
                action = ACTION_STOP
            }
            // Sent as a command rather than stopService, so the service stops itself through its
            // ACTION_STOP branch.
            context.startService(intent)
        }
    }
}
