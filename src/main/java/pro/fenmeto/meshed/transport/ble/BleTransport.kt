/*
 * Bridges a BLE scanner, a GATT server and a GATT client into one Transport. The scanner reports
 * the nodes it sees, which are recorded by address and dialled through the GATT client. Bytes
 * arriving on either the server or the client side are decoded with PacketSerializer and passed to
 * the packet listener, while decode failures go to the error listener. Outgoing packets are
 * serialized once and then broadcast or sent to one connected node. Client connection events
 * recompute the state, and every change goes through setState.
 */
package pro.fenmeto.meshed.transport.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.transport.TransportError
import pro.fenmeto.meshed.utils.MeshLogger
import pro.fenmeto.meshed.utils.PacketSerializer
import pro.fenmeto.meshed.utils.PermissionChecker

/**
 * BLE transport implementation for Android.
 * Combines GATT Service (peripheral) and GATT Client (central) for bidirectional communication.
 */
class BleTransport(
    context: Context,
    private val deviceId: String?,
    private val scanner: BluetoothScanner,
    private val gattService: GattService,
    private val gattClient: GattClient
) : Transport {

    private val appContext = context.applicationContext
    private var currentState: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * Keyed by device address and filled only from scanner reports; send searches it by node id
     * and updateConnectionState checks each entry's client link.
     */
    private val deviceToNode = ConcurrentHashMap<String, Node>()
    /**
     * Listeners are read when each callback fires, so they can be set after construction; events
     * that arrive earlier are dropped by the null-safe invoke.
     */
    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null
    private var errorListener: ((TransportError) -> Unit)? = null

    override val state: ConnectionState
        get() = currentState

    override val transportType: String? = "BLE"

    override val isInternetCapable: Boolean = false

    init {
        // Each sighting the scanner reports dials its address; GattConnectionManager reuses a link
        // that is up or coming up. Nodes without an address are neither stored nor dialled.
        scanner.setNodeDiscoveredListener { node ->
            // Store discovered node
            val address = node.address ?: return@setNodeDiscoveredListener
            deviceToNode[address] = node

            // Try to connect to discovered devices
            connectToDiscoveredDevice(node)
        }

        // A scan that fails to start discovers no peer, so the transport reports ERROR.
        scanner.setScanFailedListener { errorCode ->
            MeshLogger.e("BLE scan failed to start: $errorCode")
            setState(ConnectionState.ERROR)
            errorListener?.invoke(TransportError.InitializationFailed("BLE", "scan failed with code $errorCode"))
        }

        // Failures here are labelled BLE-GATT-Service, which separates them from client-side
        // failures that carry the peer address.
        gattService.setDataReceivedListener { data ->
            PacketSerializer.deserialize(data).fold(
                onSuccess = { packet ->
                    packetListener?.invoke(packet)
                },
                onFailure = { e ->
                    val error = TransportError.DeserializationFailed(
                        transportType = "BLE-GATT-Service",
                        errorDetails = e.message ?: "Unknown error"
                    )
                    MeshLogger.e("Failed to deserialize packet: ${e.message}")
                    errorListener?.invoke(error)
                }
            )
        }

        gattClient.setDataReceivedListener { address, data ->
            PacketSerializer.deserialize(data).fold(
                onSuccess = { packet ->
                    packetListener?.invoke(packet)
                },
                onFailure = { e ->
                    val error = TransportError.DeserializationFailed(
                        transportType = "BLE-GATT-Client-$address",
                        errorDetails = e.message ?: "Unknown error"
                    )
                    MeshLogger.e("Failed to deserialize packet from $address: ${e.message}")
                    errorListener?.invoke(error)
                }
            )
        }

        // Both connect and disconnect trigger a full recount of all recorded nodes; other profile
        // states fall through the when and leave the state unchanged.
        gattClient.setConnectionStateListener { address, newState ->
            when (newState) {
                android.bluetooth.BluetoothProfile.STATE_CONNECTED -> {
                    updateConnectionState()
                }
                android.bluetooth.BluetoothProfile.STATE_DISCONNECTED -> {
                    updateConnectionState()
                }
            }
        }
    }

    override fun start() {
        // Check permissions before starting
        if (!PermissionChecker.hasBlePermissions(appContext)) {
            // Without permissions the transport reports DISCONNECTED and starts nothing; the
            // missing list is only logged.
            val missing = PermissionChecker.getMissingPermissions(appContext, "ble")
            MeshLogger.e("Missing BLE permissions: ${missing.joinToString(", ")}")
            setState(ConnectionState.DISCONNECTED)
            return
        }
        // Bluetooth off or absent likewise leaves the transport DISCONNECTED with nothing started.
        if (!scanner.isBluetoothAvailable()) {
            MeshLogger.e("Bluetooth is disabled or unavailable")
            setState(ConnectionState.DISCONNECTED)
            return
        }

        MeshLogger.i("Starting BLE transport for device: $deviceId")
        // SCANNING is set before the server and scanner start, and CONNECTED once both calls
        // return, whether or not any peer is linked; later client events recompute it, and a scan
        // failure sets ERROR.
        setState(ConnectionState.SCANNING)

        gattService.start(deviceId)
        scanner.startScan()

        // Update state after services start
        setState(ConnectionState.CONNECTED)
    }

    override fun stop() {
        MeshLogger.i("Stopping BLE transport")
        // Scanning stops first, so no new discovery dials a device while links are torn down;
        // clearing the map leaves send with no unicast targets until nodes are reported again.
        scanner.stopScan()
        gattService.stop()
        gattClient.disconnectAll()
        deviceToNode.clear()
        setState(ConnectionState.DISCONNECTED)
    }

    override fun send(packet: Packet, nodeId: String?) {
        val data = PacketSerializer.serialize(packet)

        // A null id or the literal "broadcast" selects broadcast over the client; any other id is
        // matched by a linear scan of the recorded nodes.
        if (nodeId == null || nodeId == "broadcast") {
            // Broadcast to all connected devices
            MeshLogger.d("Broadcasting packet ${packet.id} (${data.size} bytes)")
            gattClient.broadcast(data)
        } else {
            // Send to specific device
            val node = deviceToNode.values.find { it.id == nodeId }
            // Unicast needs an already connected client link; an unknown or unlinked id is logged
            // and dropped, with no error listener call and no retry.
            if (node != null && gattClient.isConnected(node.address)) {
                MeshLogger.d("Sending packet ${packet.id} to $nodeId (${data.size} bytes)")
                gattClient.send(node.address, data)
            } else {
                MeshLogger.w("Cannot send to $nodeId: not connected")
            }
        }
    }

    override fun getDiscoveredNodes(): List<Node> = scanner.getDiscoveredNodes()

    override fun setPacketListener(listener: (Packet) -> Unit) {
        this.packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        this.stateListener = listener
    }

    /**
     * Set listener for transport errors.
     */
    fun setErrorListener(listener: (TransportError) -> Unit) {
        this.errorListener = listener
    }

    /**
     * If no adapter exists the node stays recorded but is not dialled; exceptions from lookup or
     * connect are logged and swallowed.
     */
    private fun connectToDiscoveredDevice(node: Node) {
        // Try to connect to the discovered device
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return

        try {
            @Suppress("MissingPermission")
            val device = adapter.getRemoteDevice(node.address)
            gattClient.connect(device)
            MeshLogger.d("Connecting to discovered device: ${node.id} (${node.address})")
        } catch (e: Exception) {
            MeshLogger.e("Failed to connect to ${node.address}", e)
        }
    }

    private fun updateConnectionState() {
        // Two recorded nodes, one linked and one dropped, still give CONNECTED; with none linked
        // the state falls back to SCANNING.
        val hasConnections = deviceToNode.values.any { gattClient.isConnected(it.address) }
        setState(if (hasConnections) ConnectionState.CONNECTED else ConnectionState.SCANNING)
    }

    private fun setState(newState: ConnectionState) {
        // Repeated values are filtered, so setting DISCONNECTED twice invokes the listener at most
        // once.
        if (currentState != newState) {
            currentState = newState
            stateListener?.invoke(newState)
        }
    }
}
