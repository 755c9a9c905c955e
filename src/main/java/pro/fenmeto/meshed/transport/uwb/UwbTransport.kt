/*
 * Implements a Transport that keeps a distance per peer instead of carrying packets. send() only
 * logs warnings and, when one is known, the distance to the target. Whether the device can range
 * is decided once, at construction, from the API level and a manufacturer/model match, and start()
 * moves state through CONNECTING to CONNECTED only when that check passed and UWB_RANGING is
 * granted. startRangingToPeer needs start() to have run first; it stores a node with a random
 * distance in a concurrent map keyed by device id, which the distance getters read and
 * stopRangingToPeer or stop() clear.
 */
package pro.fenmeto.meshed.transport.uwb

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger
import pro.fenmeto.meshed.utils.PermissionChecker

/**
 * UWB (Ultra-Wideband) Transport
 *
 * **IMPORTANT**: UWB is used for RANGING, not data transmission!
 * Packets should be sent via BLE/WiFi transports instead.
 *
 * **Current implementation status**:
 * - Distance measurement is simulated
 * - Actual UWB hardware ranging requires the androidx.core.uwb library
 *
 * **Requirements**:
 * - Android 12+ (API 31+) for basic UWB
 * - Android 15+ (API 35+) for FiRa 3.0
 * - Hardware UWB chip
 */
@RequiresApi(Build.VERSION_CODES.S)
@SuppressLint("MissingPermission")
class UwbTransport(
    context: Context,
    private val deviceId: String?
) : Transport {

    override val transportType = "uwb"

    /**
     * The setter notifies the state listener only on a real change, so calling stop() twice
     * reports DISCONNECTED once. A listener registered later does not see past states.
     */
    override var state: ConnectionState = ConnectionState.DISCONNECTED
        private set(value) {
            if (field != value) {
                field = value
                // The listener runs synchronously inside the setter, before the log line; with no
                // listener set, the new state is just stored.
                stateListener?.invoke(value)
                MeshLogger.i("UwbTransport state: $value")
            }
        }

    override val isInternetCapable: Boolean = false

    private val appContext: Context = context.applicationContext

    // UWB availability check
    private var isUwbAvailable: Boolean = false
    /**
     * Set by start() and cleared by stop(), this flag alone gates startRangingToPeer, apart from
     * state.
     */
    private var isUwbInitialized: Boolean = false

    // Discovered peers with distance information
    private val discoveredNodesWithDistance = ConcurrentHashMap<String, Pair<Node, Float>>()

    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null

    /**
     * Availability is computed only here; start() reads the stored result and never checks the
     * hardware again.
     */
    init {
        MeshLogger.i("UwbTransport initialized for device: $deviceId")

        // Check API level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            MeshLogger.e("UWB requires Android 12+ (API 31+)")
            isUwbAvailable = false
        } else {
            // Check hardware availability
            isUwbAvailable = checkUwbHardwareAvailability()

            if (!isUwbAvailable) {
                MeshLogger.w("UWB hardware not available on this device")
            }
        }
    }

    override fun start() {
        // Check API level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            MeshLogger.e("UWB not available on Android < 12")
            // Returning here leaves state at DISCONNECTED, so the state listener is never called.
            return
        }

        if (!isUwbAvailable) {
            MeshLogger.e("UWB hardware not supported on this device")
            return
        }

        if (!PermissionChecker.hasUwbPermissions(appContext)) {
            val missingPermissions = PermissionChecker.getMissingPermissions(appContext, "uwb")
            MeshLogger.e("Missing UWB permissions: ${missingPermissions.joinToString(", ")}")
            return
        }

        MeshLogger.i("UwbTransport starting...")

        // A successful start fires the state listener twice in a row: CONNECTING, then CONNECTED.
        state = ConnectionState.CONNECTING

        try {
            // The flag is set before CONNECTED is published, so a state listener that reacts to
            // CONNECTED by calling startRangingToPeer is not refused.
            isUwbInitialized = true
            state = ConnectionState.CONNECTED

            MeshLogger.i("UwbTransport started successfully")
            MeshLogger.i("Note: Full UWB ranging requires androidx.core.uwb library")

        } catch (e: Exception) {
            MeshLogger.e("Failed to initialize UWB", e)
            state = ConnectionState.DISCONNECTED
        }
    }

    override fun stop() {
        MeshLogger.i("UwbTransport stopping...")

        // Clearing first means distances from an earlier session are not reported after a restart,
        // and a listener reacting to DISCONNECTED sees an empty map.
        discoveredNodesWithDistance.clear()
        isUwbInitialized = false
        state = ConnectionState.DISCONNECTED

        MeshLogger.i("UwbTransport stopped")
    }

    override fun send(packet: Packet, nodeId: String?) {
        // Even when connected, the packet is never delivered anywhere; the only effect is logging.
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send packet: not connected")
            return
        }

        // UWB is for ranging, not data transfer!
        // For data, BLE/WiFi transports should be used
        MeshLogger.w("UwbTransport: send() called but UWB is for ranging only")
        MeshLogger.w("Packet should be sent via BLE/WiFi transport instead")

        // Log the known distance to the target node
        if (nodeId != null) {
            // Gives a distance only for a peer recorded by startRangingToPeer and not since
            // removed.
            val distance = getDistanceToNode(nodeId)
            if (distance != null) {
                MeshLogger.d("Distance to $nodeId: ${distance}m")
            }
        }
    }

    override fun getDiscoveredNodes(): List<Node> {
        // Returns a new list; nodes appear here only through startRangingToPeer.
        return discoveredNodesWithDistance.values.map { it.first }
    }

    override fun setPacketListener(listener: (Packet) -> Unit) {
        this.packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        this.stateListener = listener
    }

    /**
     * Start UWB ranging to a discovered peer
     *
     * Ranging is currently simulated.
     *
     * @param peerAddress Peer's UWB address
     * @param peerDeviceId Peer's application device ID
     */
    fun startRangingToPeer(peerAddress: ByteArray, peerDeviceId: String?) {
        if (!isUwbInitialized) {
            MeshLogger.w("Cannot start ranging: UWB not initialized")
            return
        }

        MeshLogger.i("Starting ranging to peer: $peerDeviceId")
        // The address is only logged; it plays no part in the recorded distance.
        MeshLogger.i("  UWB address: ${peerAddress.contentToString()}")

        // For now, simulate distance measurement
        simulateRangingResult(peerDeviceId, estimateInitialDistance())
    }

    /**
     * Stop UWB ranging to a peer
     */
    fun stopRangingToPeer(peerDeviceId: String?) {
        if (peerDeviceId != null) {
            // A null id removes nothing. simulateRangingResult also skips null ids, so the map
            // never holds an entry for a null peer.
            discoveredNodesWithDistance.remove(peerDeviceId)
        }
        MeshLogger.i("Stopped ranging to peer: $peerDeviceId")
    }

    /**
     * Get distance to a peer (in meters)
     *
     * @return Distance in meters, or null if not ranging
     */
    fun getDistanceToNode(nodeId: String?): Float? {
        if (nodeId == null) {
            return null
        }
        // Null when the peer was never ranged, was removed, or stop() cleared the map.
        return discoveredNodesWithDistance[nodeId]?.second
    }

    /**
     * Get all discovered nodes with their distances
     */
    fun getNodesWithDistance(): Map<String, Float> {
        // mapValues builds a separate map from device id to metres, so later ranging calls do not
        // change a map already returned.
        return discoveredNodesWithDistance.mapValues { it.value.second }
    }

    /**
     * Check if FiRa 3.0 features are available (Android 15+)
     */
    fun isFira3Available(): Boolean {
        // Depends only on the OS version, not on the hardware check or on start().
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
    }

    // ========== Helper Methods ==========

    /**
     * Check if UWB hardware is available
     */
    private fun checkUwbHardwareAvailability(): Boolean {
        // API level check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false
        }

        // Check device manufacturer and model
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()

        // Inputs are lowercased first, so manufacturer "Google" with model "Pixel 7 Pro" becomes
        // "pixel 7 pro", matches "pixel 7" and returns true. A model "SM-S918B" from "samsung"
        // becomes "sm-s918b" and matches "sm-".
        return when {
            // Google Pixel 6, 7 and 8
            manufacturer.contains("google") && (model.contains("pixel 6") || model.contains("pixel 7") || model.contains("pixel 8")) -> true

            // Samsung models with "SM-" prefix
            manufacturer.contains("samsung") && (model.contains("sm-")) -> true

            else -> {
                // Every device outside the two listed patterns ends up here and is reported
                // unavailable.
                MeshLogger.d("UWB support unknown for: $manufacturer $model")
                false // Conservative: assume not available unless known to support
            }
        }
    }

    /**
     * Record a simulated ranging result for a peer
     */
    private fun simulateRangingResult(peerDeviceId: String?, distance: Float) {
        if (peerDeviceId == null) {
            return
        }
        // The device id fills both of the first two arguments and the current time in milliseconds
        // the third. A repeat call for the same peer replaces both the node and its distance.
        val node = Node(peerDeviceId, peerDeviceId, System.currentTimeMillis())
        discoveredNodesWithDistance[peerDeviceId] = Pair(node, distance)

        // The distance comes from estimateInitialDistance: 1 plus Math.random() times 49, so it
        // lies in [1, 50). For example, a random value of 0.5 gives 25.5 m.
        MeshLogger.d("Ranging result for $peerDeviceId: ${distance}m (simulated)")
        MeshLogger.d("Note: Real implementation requires androidx.core.uwb library")
    }

    /**
     * Estimate initial distance (for simulation)
     */
    private fun estimateInitialDistance(): Float {
        // Random distance between 1 and 50 meters
        return (1f + Math.random() * 49f).toFloat()
    }

    /**
     * isSupported repeats the instance hardware check without logging and without using its
     * context, so it can run before a transport is built.
     */
    companion object {
        /**
         * UWB update interval
         */
        private const val RANGING_UPDATE_INTERVAL_MS = 100L

        /**
         * Maximum ranging distance in meters
         */
        private const val MAX_RANGING_DISTANCE_METERS = 200f

        /**
         * Check if device supports UWB at all
         */
        fun isSupported(context: Context): Boolean {
            // API level check
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return false
            }

            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()

            return when {
                // Same matching rule as checkUwbHardwareAvailability: "pixel 8" in the lowercased
                // model of a "google" device gives true.
                manufacturer.contains("google") && (model.contains("pixel 6") || model.contains("pixel 7") || model.contains("pixel 8")) -> true
                manufacturer.contains("samsung") && (model.contains("sm-")) -> true
                else -> false
            }
        }
    }
}
