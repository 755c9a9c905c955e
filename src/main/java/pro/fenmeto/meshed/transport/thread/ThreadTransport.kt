/*
 * Implements the Transport interface for a Thread mesh link that is enabled only on a recent OS
 * and on a fixed list of device models. The constructor decides once whether hardware is available
 * by matching the lowercased manufacturer and model strings. start then moves the state from
 * CONNECTING to CONNECTED, and stop clears the nodes, credentials and initialized flag. The other
 * public calls check these two flags first; apart from storing credentials and returning a fixed
 * diagnostics record, they only log. Every state change reaches the single registered listener
 * through setState.
 */
package pro.fenmeto.meshed.transport.thread

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.asKotlinRandom
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Thread-based mesh transport for Android 15+ devices.
 *
 * Thread is a low-power mesh networking protocol over IEEE 802.15.4 radios.
 * Hardware support is assumed only for:
 * - Google Pixel 9 / 10
 * - Samsung S25 / S26
 *
 * Only small payloads are accepted; larger transfers should go over
 * WiFi Aware or WiFi Direct. The transport is not internet capable.
 *
 * @param context Application context
 * @param deviceId Device identifier
 */
@SuppressLint("MissingPermission")
@RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
class ThreadTransport(context: Context, private val deviceId: String?) : Transport {

    override val transportType: String? = "thread"
    override val isInternetCapable = false // Thread is local mesh only

    private val appContext = context.applicationContext
    /**
     * Concurrent map keyed by node id. getDiscoveredNodes reads it as a snapshot list and stop
     * empties it.
     */
    private val discoveredNodes = ConcurrentHashMap<String, Node>()

    // Thread-specific state
    private var isThreadAvailable = false
    /**
     * Set true by start and false by stop. It gates getDiagnostics, commissioning and
     * border-router mode, while isThreadAvailable, which is fixed in the constructor, alone gates
     * joinNetwork and setThreadRole.
     */
    private var isThreadInitialized = false
    /**
     * Holds the array given to joinNetwork by reference. It survives start but is cleared by stop,
     * so a join must be repeated after each stop.
     */
    private var threadNetworkCredentials: ByteArray? = null

    /**
     * Starts DISCONNECTED and is written only through setState, so the listener sees every change.
     */
    private var _state = ConnectionState.DISCONNECTED
    override val state: ConnectionState get() = _state

    /**
     * Single-slot listeners: a later set call replaces the earlier one. The state listener is not
     * called with the current state when registered, only on later changes.
     */
    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null

    /**
     * Thread role configuration.
     */
    enum class ThreadRole {
        /**
         * Full Thread router.
         */
        ROUTER,

        /**
         * Router-Eligible End Device.
         */
        REED,

        /**
         * Sleepy End Device.
         */
        SED,

        /**
         * Minimal End Device.
         */
        MED
    }

    /**
     * Availability is decided only here. A device that fails the model check stays unavailable for
     * the object's lifetime, and start then returns without touching the state.
     */
    init {
        MeshLogger.i("ThreadTransport initialized for device: $deviceId")

        // Runtime guard beside the RequiresApi annotation. On API 34, for example,
        // isThreadAvailable stays false and the model check is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            MeshLogger.e("Thread requires Android 15+ (API 35+)")
            isThreadAvailable = false
        } else {
            // Check hardware availability
            isThreadAvailable = checkThreadHardwareAvailability()

            if (!isThreadAvailable) {
                MeshLogger.w("Thread hardware not available on this device")
                MeshLogger.w("Thread requires IEEE 802.15.4 transceiver (rare in smartphones)")
            } else {
                MeshLogger.i("Thread hardware detected - enabling optional low-power mesh")
            }
        }
    }

    /**
     * Repeated values are ignored: a second stop finds DISCONNECTED already set and fires nothing.
     * A start on a CONNECTED transport fires CONNECTING and then CONNECTED again, because each
     * differs from the value before it.
     */
    private fun setState(value: ConnectionState) {
        if (_state != value) {
            _state = value
            // The listener runs synchronously on the caller's thread, before the log line.
            stateListener?.invoke(value)
            MeshLogger.i("ThreadTransport state: $value")
        }
    }

    /**
     * Both early returns leave the state and listener untouched, so callers see no event on
     * unsupported devices.
     */
    override fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            MeshLogger.e("Thread not available on Android < 15")
            return
        }

        if (!isThreadAvailable) {
            MeshLogger.e("Thread hardware not supported on this device")
            return
        }

        MeshLogger.i("ThreadTransport starting...")
        // Within one start call the listener receives CONNECTING and then CONNECTED.
        setState(ConnectionState.CONNECTING)

        try {
            // No radio is configured here; the transport only tracks its state
            isThreadInitialized = true
            setState(ConnectionState.CONNECTED)
            MeshLogger.i("ThreadTransport started successfully")
            MeshLogger.i("Note: Full Thread implementation requires stable Android Thread APIs")
            MeshLogger.i("Current implementation is placeholder for future hardware support")

        } catch (e: Exception) {
            // Reached only if the state listener or the logger throws inside the try. The state
            // then falls back to DISCONNECTED.
            MeshLogger.e("Failed to initialize Thread network", e)
            setState(ConnectionState.DISCONNECTED)
        }
    }

    /**
     * Has no availability check, so it may be called at any time, including before start. Because
     * cleanup runs before setState, the listener observes DISCONNECTED only after nodes and
     * credentials are gone.
     */
    override fun stop() {
        MeshLogger.i("ThreadTransport stopping...")

        // Clean up Thread state
        discoveredNodes.clear()
        isThreadInitialized = false
        threadNetworkCredentials = null

        setState(ConnectionState.DISCONNECTED)
        MeshLogger.i("ThreadTransport stopped")
    }

    override fun send(packet: Packet, nodeId: String?) {
        // Any state other than CONNECTED, including CONNECTING, drops the packet with only a
        // warning.
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send packet: not connected")
            return
        }

        // The limit is inclusive and counts only the payload bytes: 1024 bytes passes, 1025 is
        // rejected.
        if (packet.payload.size > MAX_THREAD_PAYLOAD) {
            MeshLogger.w("Packet too large for Thread (${packet.payload.size} > $MAX_THREAD_PAYLOAD bytes)")
            MeshLogger.w("Consider using WiFi Aware or WiFi Direct for large payloads")
            return
        }

        MeshLogger.d("Sending packet via Thread (${packet.payload.size} bytes)")

        // No target node means broadcast
        val targetAddress = nodeId ?: "broadcast"

        // send returns nothing to the caller in any branch; the outcome shows only in the log.
        MeshLogger.d("Thread packet sent to $targetAddress")
    }

    /**
     * toList copies the values, so a list already returned does not change when stop clears the
     * map.
     */
    override fun getDiscoveredNodes(): List<Node> = discoveredNodes.values.toList()

    override fun setPacketListener(listener: (Packet) -> Unit) {
        packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        stateListener = listener
    }

    /**
     * Check if device hardware supports Thread, judged by manufacturer and model.
     */
    private fun checkThreadHardwareAvailability(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return false
        }

        // Check if device manufacturer/model suggests Thread support
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()

        // Matching is by substring on lowercased values. Any model string containing a listed
        // fragment matches, even with suffixes such as " pro", while the radio itself is never
        // probed.
        val hasSupportedHardware = when {
            // Google Pixel 9 / 10
            manufacturer.contains("google") && (model.contains("pixel 9") || model.contains("pixel 10")) -> {
                MeshLogger.i("Potential Thread support detected: $manufacturer $model")
                true
            }
            // Samsung S25 / S26
            manufacturer.contains("samsung") && (model.contains("s25") || model.contains("s26")) -> {
                MeshLogger.i("Potential Thread support detected: $manufacturer $model")
                true
            }
            else -> {
                MeshLogger.d("Thread support unknown for: $manufacturer $model")
                false
            }
        }

        return hasSupportedHardware
    }

    /**
     * Get Thread network credentials for joining the mesh.
     *
     * @return Thread network credentials, or null if not available
     */
    fun getThreadCredentials(): ByteArray? {
        // Returns the stored array itself, or null before any join and after stop.
        return threadNetworkCredentials
    }

    /**
     * Join an existing Thread network using shared credentials.
     * Only stores the credentials.
     *
     * @param credentials Thread network dataset credentials
     */
    fun joinNetwork(credentials: ByteArray) {
        // Needs only hardware availability, not start. Credentials stored before start therefore
        // remain after it.
        if (!isThreadAvailable) {
            MeshLogger.w("Cannot join Thread network: hardware not available")
            return
        }

        MeshLogger.i("Joining Thread network using shared credentials")
        // Replaces any earlier credentials.
        threadNetworkCredentials = credentials
    }

    /**
     * Enable Thread Border Router mode to bridge between Thread and IP networks.
     * Only logs the request.
     *
     * @param uplinkTransport Transport connecting to the IP network (currently unused)
     */
    fun enableBorderRouter(uplinkTransport: Transport? = null) {
        // Requires both flags, so this fails before start and after stop.
        if (!isThreadAvailable || !isThreadInitialized) {
            MeshLogger.w("Cannot enable Border Router: Thread not initialized")
            return
        }

        MeshLogger.i("Enabling Thread Border Router mode")
    }

    /**
     * Set Thread role. Only logs the chosen role.
     *
     * @param role Desired Thread role
     */
    fun setThreadRole(role: ThreadRole) {
        // Returns silently when unavailable, unlike the other methods, which log a warning.
        if (!isThreadAvailable) return

        MeshLogger.i("Setting Thread role to: $role")
        when (role) {
            ThreadRole.SED -> MeshLogger.d("Configured as Sleepy End Device - ultra-low power")
            ThreadRole.ROUTER -> MeshLogger.d("Configured as Thread Router - full mesh capability")
            else -> MeshLogger.d("Configured as $role")
        }
    }

    /**
     * Thread network diagnostics information.
     *
     * @property role Current Thread role (ROUTER, REED, SED, etc.)
     * @property rloc16 Router Locator - 16-bit mesh-local address
     * @property parentRloc Parent Router's RLOC16 (for End Devices)
     * @property leaderData Thread leader information
     * @property neighborTable List of known Thread neighbors
     * @property routingTable List of known routes in mesh
     * @property childTable List of attached child devices (for Routers)
     * @property linkQuality Overall link quality
     */
    data class ThreadDiagnostics(
        val role: ThreadRole,
        val rloc16: String?,
        val parentRloc: String?,
        val leaderData: LeaderData?,
        val neighborTable: List<ThreadNeighbor>,
        val routingTable: List<ThreadRoute>,
        val childTable: List<ThreadChild>,
        val linkQuality: Int
    )

    /**
     * Thread Leader information
     */
    data class LeaderData(
        val partitionId: Int,
        val leaderRouterId: Int,
        val leaderAddress: String?
    )

    /**
     * Thread Neighbor information (from neighbor table)
     */
    data class ThreadNeighbor(
        val rloc16: String?,
        val linkQuality: Int,
        val rssi: Int,
        val isRouter: Boolean
    )

    /**
     * Thread Route information
     */
    data class ThreadRoute(
        val destination: String?,
        val nextHop: String?,
        val pathCost: Int
    )

    /**
     * Thread Child information (for Router devices)
     */
    data class ThreadChild(
        val rloc16: String?,
        val mode: String?,
        val timeout: Int
    )

    /**
     * Get Thread network diagnostics information.
     *
     * @return Diagnostics data or null if Thread is not initialized
     */
    fun getDiagnostics(): ThreadDiagnostics? {
        /**
         * Null before start and after stop, because isThreadInitialized follows those two calls.
         */
        if (!isThreadInitialized) {
            return null
        }

        // Static sample values; no Thread hardware is queried
        return ThreadDiagnostics(
            role = ThreadRole.REED,
            rloc16 = "0xc800",
            parentRloc = null,
            leaderData = LeaderData(
                partitionId = 0x1234ABCD,
                leaderRouterId = 0,
                leaderAddress = "fdde:ad00:beef:0:0:ff:fe00:0"
            ),
            neighborTable = listOf(
                ThreadNeighbor("0xc801", 200, -55, true),
                ThreadNeighbor("0xc802", 180, -62, true)
            ),
            routingTable = emptyList(),
            childTable = emptyList(),
            linkQuality = 200
        )
    }

    /**
     * Start Thread commissioning to allow other devices to join the mesh.
     * Only logs the request.
     *
     * @param passcode 8-digit commissioning passcode (auto-generated if omitted)
     * @param duration How long to allow commissioning, in seconds (default: 300)
     */
    fun startCommissioning(
        passcode: String? = generatePasscode(),
        duration: Int = 300
    ) {
        // When no passcode argument is given, the default expression is evaluated on every call
        // before this check. A code is therefore generated even when the call then returns early.
        if (!isThreadInitialized) {
            MeshLogger.w("Cannot start commissioning: Thread not initialized")
            return
        }

        MeshLogger.i("Starting Thread commissioning with passcode: $passcode")
        MeshLogger.i("Commissioning window open for $duration seconds")
    }

    /**
     * The inclusive range 10000000..99999999 holds only 8-digit numbers, so toString always yields
     * 8 characters with no leading zero. asKotlinRandom adapts SecureRandom to Kotlin's Random for
     * the range draw.
     */
    private fun generatePasscode(): String {
        // Generate 8-digit passcode
        return (10000000..99999999).random(SecureRandom().asKotlinRandom()).toString()
    }

    /**
     * MAX_THREAD_PAYLOAD bounds send. isSupported lets callers test the device before constructing
     * a transport.
     */
    companion object {
        // Thread payload limit (Thread frames are small)
        private const val MAX_THREAD_PAYLOAD = 1024

        // Thread mesh-local port
        private const val MESH_PORT = 8888

        /**
         * Check if Thread is supported on this device/OS combination.
         *
         * @param context Application context
         * @return true if Thread transport can be used
         */
        fun isSupported(context: Context): Boolean {
            // Applies the same OS and manufacturer/model test as checkThreadHardwareAvailability,
            // without logging. The two lists must be kept in step, or isSupported and an
            // instance's availability will disagree.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                return false
            }

            // Check manufacturer/model support
            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()

            return when {
                manufacturer.contains("google") && (model.contains("pixel 9") || model.contains("pixel 10")) -> true
                manufacturer.contains("samsung") && (model.contains("s25") || model.contains("s26")) -> true
                else -> false
            }
        }
    }
}
