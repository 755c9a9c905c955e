/*
 * Combines several sub-transports behind one Transport. The constructor always builds a BLE
 * transport and adds WiFi Aware, WiFi Direct, UWB and Thread only when their checks and
 * constructors succeed, recording which ones succeeded in the local capability record. start()
 * starts every transport in the list and routes their packets and state changes back here:
 * capability messages are answered over BLE, and all other packets go to the single packet
 * listener. The combined state, derived from all sub-transport states, gates send(), which picks a
 * transport per packet through the selector and falls back to BLE. Peer capabilities live in the
 * capability manager, which stop() clears.
 */
package pro.fenmeto.meshed.transport.multi

import android.content.Context
import android.os.Build
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.TransportCapability
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.transport.ble.BleTransport
import pro.fenmeto.meshed.transport.ble.BluetoothScanner
import pro.fenmeto.meshed.transport.ble.GattClient
import pro.fenmeto.meshed.transport.ble.GattService
import pro.fenmeto.meshed.transport.common.CapabilityManager
import pro.fenmeto.meshed.transport.common.TransportSelector
import pro.fenmeto.meshed.transport.thread.ThreadTransport
import pro.fenmeto.meshed.transport.uwb.UwbTransport
import pro.fenmeto.meshed.transport.wifi.WiFiAwareTransport
import pro.fenmeto.meshed.transport.wifi.WiFiDirectTransport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Hybrid multi-transport manager that coordinates BLE, WiFi Aware, WiFi Direct, UWB, and Thread.
 *
 * Features:
 * - Multiple transports run simultaneously
 * - Capability exchange with peers over BLE
 * - Transport selection based on packet and peer capabilities
 */
class HybridMultiTransport(
    context: Context,
    private val deviceId: String?,
    private val scanner: BluetoothScanner,
    private val gattService: GattService,
    private val gattClient: GattClient
) : Transport {

    /**
     * Every sub-transport is constructed from the application context rather than the context
     * passed in.
     */
    private val appContext = context.applicationContext

    // Transports
    private val availableTransports = mutableListOf<Transport>()
    /**
     * Assigned once in init and never set back to null in this class, so the safe calls on it
     * always reach the BLE transport.
     */
    private var bleTransport: BleTransport? = null
    /**
     * This field and the next three stay null when the platform check or constructor fails; send()
     * and the Thread credentials callback treat null as an absent transport.
     */
    private var wifiAwareTransport: WiFiAwareTransport? = null
    private var wifiDirectTransport: WiFiDirectTransport? = null
    private var uwbTransport: UwbTransport? = null
    private var threadTransport: ThreadTransport? = null

    // Capability management
    private val localCapability: TransportCapability
    /**
     * Stores peer capabilities keyed by node id; stop() clears it, so peers are asked again after
     * a restart.
     */
    private val capabilityManager: CapabilityManager

    // Transport selection
    private val transportSelector: TransportSelector

    // State
    override var state: ConnectionState = ConnectionState.DISCONNECTED
        /**
         * Only setState writes this, and it notifies the listener only on an actual change.
         */
        private set

    // Listeners
    private var packetListener: ((Packet) -> Unit)? = null
    /**
     * Receives only the combined state, never the individual sub-transport states.
     */
    private var stateListener: ((ConnectionState) -> Unit)? = null

    override val transportType = "HYBRID"
    override val isInternetCapable = false

    /**
     * Order matters: localCapability can only be built after every probe has set its flag, and the
     * capability manager and selector both need it.
     */
    init {
        MeshLogger.i("HybridMultiTransport initializing for device: $deviceId")

        // Initialize available transports
        bleTransport = BleTransport(appContext, deviceId, scanner, gattService, gattClient)
        // BLE is added first, so it starts first, and in getDiscoveredNodes its entries are the
        // first to be overwritten.
        availableTransports.add(bleTransport!!)

        // Check WiFi Aware availability
        var hasWifiAware = false
        // WiFi Aware is attempted only on API 26 and above; below that hasWifiAware stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A throwing constructor leaves both the field and the flag unset, so the capability
            // advertised to peers matches what was actually created.
            try {
                wifiAwareTransport = WiFiAwareTransport(appContext, deviceId)
                availableTransports.add(wifiAwareTransport!!)
                hasWifiAware = true
                MeshLogger.i("✓ WiFi Aware transport available")
            } catch (e: Exception) {
                MeshLogger.w("WiFi Aware not available: ${e.message}")
            }
        }

        // Check WiFi Direct availability
        var hasWifiDirect = false
        try {
            wifiDirectTransport = WiFiDirectTransport(appContext, deviceId)
            availableTransports.add(wifiDirectTransport!!)
            hasWifiDirect = true
            MeshLogger.i("✓ WiFi Direct transport available")
        } catch (e: Exception) {
            MeshLogger.w("WiFi Direct not available: ${e.message}")
        }

        // Check UWB availability
        var hasUwb = false
        // UWB and Thread must pass a static support check first; if it fails, nothing is
        // constructed or logged.
        if (UwbTransport.isSupported(appContext)) {
            try {
                uwbTransport = UwbTransport(appContext, deviceId)
                availableTransports.add(uwbTransport!!)
                hasUwb = true
                MeshLogger.i("✓ UWB transport available (ranging-enabled)")
            } catch (e: Exception) {
                MeshLogger.w("UWB initialization failed: ${e.message}")
            }
        }

        // Check Thread availability
        var hasThread = false
        if (ThreadTransport.isSupported(appContext)) {
            try {
                threadTransport = ThreadTransport(appContext, deviceId)
                availableTransports.add(threadTransport!!)
                hasThread = true
                MeshLogger.i("✓ Thread transport available (low-power mesh)")
            } catch (e: Exception) {
                MeshLogger.w("Thread initialization failed: ${e.message}")
            }
        }

        // Create local capability advertisement
        localCapability = TransportCapability(
            deviceId = deviceId,
            hasBLE = true,
            hasWiFiAware = hasWifiAware,
            hasWiFiDirect = hasWifiDirect,
            hasUWB = hasUwb,
            hasThread = hasThread,
            threadCredentials = threadTransport?.getThreadCredentials()
        )

        // The credentials callback below is ignored when no Thread transport was created.
        capabilityManager = CapabilityManager(deviceId, localCapability)

        // Join the Thread network when a peer shares its credentials
        capabilityManager.onThreadCredentialsReceived = { credentials ->
            threadTransport?.joinNetwork(credentials)
        }

        // The selector knows only the local capability; each send() supplies the actual transports
        // through the pool.
        transportSelector = TransportSelector(localCapability)

        MeshLogger.i("Local capabilities: ${localCapability.getAvailableTransports().joinToString(", ")}")
    }

    override fun start() {
        MeshLogger.i("Starting HybridMultiTransport with ${availableTransports.size} transports")
        // This is an interim state; updateCombinedState at the end of start() replaces it with the
        // state derived from the sub-transports.
        setState(ConnectionState.CONNECTING)

        // Start all available transports
        availableTransports.forEach { transport ->
            try {
                // Listeners are attached only after start() returns. If start() throws, that
                // transport gets no listeners and the loop moves on to the next one.
                transport.start()
                transport.setPacketListener { packet ->
                    handleIncomingPacket(packet)
                }
                // The reported state is ignored; any change triggers a recomputation over all
                // transports.
                transport.setStateListener { updateCombinedState() }
            } catch (e: Exception) {
                MeshLogger.e("Failed to start transport: ${transport::class.simpleName}", e)
            }
        }

        // For example, BLE SCANNING and WiFi Direct DISCONNECTED give CONNECTING, and send() then
        // drops packets until some transport reports CONNECTED.
        updateCombinedState()
        MeshLogger.i("HybridMultiTransport started successfully")
    }

    override fun stop() {
        MeshLogger.i("Stopping HybridMultiTransport")

        availableTransports.forEach { transport ->
            try {
                // Each transport is stopped independently, so one failure does not keep the rest
                // running. Their listeners stay attached.
                transport.stop()
            } catch (e: Exception) {
                MeshLogger.e("Failed to stop transport: ${transport::class.simpleName}", e)
            }
        }

        capabilityManager.clear()
        setState(ConnectionState.DISCONNECTED)
        MeshLogger.i("HybridMultiTransport stopped")
    }

    override fun send(packet: Packet, nodeId: String?) {
        // CONNECTED means at least one sub-transport is connected, not necessarily BLE or the
        // transport that gets selected.
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send packet: not connected")
            return
        }

        // Check if this is a capability advertisement packet (always use BLE)
        if (capabilityManager.isCapabilityMessage(packet)) {
            // Capability messages skip selection and peer lookup entirely.
            bleTransport?.send(packet, nodeId)
            return
        }

        // Get peer capabilities if available
        val peerCapability = capabilityManager.getPeerCapability(nodeId)

        // Select best transport among the connected ones that carry data (UWB only ranges and
        // Thread only logs what it is given), else BLE
        val selectedTransport = transportSelector.selectBest(
            packet = packet,
            peerCap = peerCapability,
            pool = TransportSelector.TransportPool(
                ble = bleTransport,
                wifiAware = wifiAwareTransport?.takeIf { it.state == ConnectionState.CONNECTED },
                wifiDirect = wifiDirectTransport?.takeIf { it.state == ConnectionState.CONNECTED },
                uwb = null,
                thread = null
            )
        ) ?: bleTransport

        if (selectedTransport == null) {
            MeshLogger.w("No suitable transport available for packet")
            return
        }

        // The log records the payload size and the class of the chosen transport.
        MeshLogger.d("Sending ${packet.payload.size}B packet via ${selectedTransport::class.simpleName}")
        selectedTransport.send(packet, nodeId)
    }

    override fun getDiscoveredNodes(): List<Node> {
        // Aggregate nodes from all transports
        val allNodes = mutableMapOf<String, Node>()

        // Nodes are deduplicated by id in list order, so a node seen by both BLE and WiFi Direct
        // keeps the WiFi Direct entry. Nodes with a null id are dropped.
        availableTransports.forEach { transport ->
            transport.getDiscoveredNodes().forEach { node ->
                node.id?.let { allNodes[it] = node }
            }
        }

        return allNodes.values.toList()
    }

    override fun setPacketListener(listener: (Packet) -> Unit) {
        // This replaces any earlier listener; only one is held.
        packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        stateListener = listener
    }

    // Internal

    private fun setState(newState: ConnectionState) {
        // The equality check suppresses repeats, so two sub-transports connecting one after
        // another produce a single CONNECTED callback.
        if (state != newState) {
            state = newState

            MeshLogger.i("HybridMultiTransport state: $newState")
            stateListener?.invoke(newState)
        }
    }

    private fun handleIncomingPacket(packet: Packet) {
        // Check if this is a capability exchange packet
        if (capabilityManager.isCapabilityMessage(packet)) {
            val response = capabilityManager.handleCapabilityMessage(packet)
            // Only SEND_RESPONSE causes a reply. A null result or any other type is absorbed, and
            // capability messages never reach the packet listener.
            if (response != null && response.type == CapabilityManager.ResponseType.SEND_RESPONSE) {
                // Send our capability response via BLE
                val responsePacket = capabilityManager.createCapabilityResponse(response.targetPeerId)
                bleTransport?.send(responsePacket, response.targetPeerId)
            }
        } else {
            // Forward to listener
            packetListener?.invoke(packet)
        }

        // A peer heard from for the first time (or whose capabilities expired) is asked for them
        if (capabilityManager.getPeerCapability(packet.source) == null) {
            // This runs for every packet, capability messages included. Until the peer's
            // capability is stored, each further packet from that source sends another request.
            requestPeerCapabilities(packet.source)
        }
    }

    /**
     * The combined state: CONNECTED while any sub-transport is connected, CONNECTING while any is
     * still starting or scanning, DISCONNECTED otherwise.
     */
    private fun updateCombinedState() {
        // This includes transports whose start() threw, with whatever state they report.
        val states = availableTransports.map { it.state }
        setState(
            when {
                // CONNECTED takes precedence, so one connected transport outweighs any number that
                // are still scanning.
                ConnectionState.CONNECTED in states -> ConnectionState.CONNECTED
                ConnectionState.CONNECTING in states || ConnectionState.SCANNING in states ->
                    ConnectionState.CONNECTING
                else -> ConnectionState.DISCONNECTED
            }
        )
    }

    /**
     * Request capability information from a peer.
     */
    fun requestPeerCapabilities(peerId: String?) {
        // The request always goes over BLE, whichever transport delivered the peer's packet.
        val requestPacket = capabilityManager.createCapabilityRequest(peerId)
        bleTransport?.send(requestPacket, peerId)
        MeshLogger.d("Sent capability request to $peerId")
    }

    /**
     * Get capability information for a peer.
     */
    fun getPeerCapabilities(peerId: String?): TransportCapability? {
        // Returns null until the peer's capability has been stored, and again after stop() clears
        // the manager.
        return capabilityManager.getPeerCapability(peerId)
    }

    /**
     * Get local capabilities.
     */
    fun getLocalCapabilities(): TransportCapability = localCapability
}
