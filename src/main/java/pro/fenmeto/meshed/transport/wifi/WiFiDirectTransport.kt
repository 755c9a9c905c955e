/*
 * Carries mesh packets between nearby devices over Wi-Fi Direct by forming or joining a
 * peer-to-peer group and exchanging length-prefixed frames over TCP. start registers a broadcast
 * receiver and begins peer discovery, and each available peer found is asked to connect. Connection
 * broadcasts then decide the role: the owner runs an accept loop on serverPort, and a client dials
 * the owner. Both ends of every socket, accepted or dialled, first send each other their mesh ids,
 * and the socket is stored in connectedClients under the peer's id; each has its own reader thread
 * that decodes frames and passes packets to the packet listener. stop must be called to close the
 * sockets, remove the group and unregister the receiver.
 */
package pro.fenmeto.meshed.transport.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger
import pro.fenmeto.meshed.utils.PacketSerializer
import pro.fenmeto.meshed.utils.PermissionChecker

/**
 * Calls into WifiP2pManager made from start run only after PermissionChecker has confirmed the
 * Wi-Fi Direct permissions.
 */
@SuppressLint("MissingPermission")
class WiFiDirectTransport(
    context: Context,
    private val deviceId: String?,
    private val serverPort: Int = SERVER_PORT
) : Transport {

    companion object {
        /**
         * Default serverPort. The owner's server socket and connectToGroupOwner both use that port,
         * so every device in a group must agree on it.
         */
        private const val SERVER_PORT = 8888
        private const val MAX_CONNECTIONS = 8
        /**
         * Applies only to the connect call a client makes to the group owner.
         */
        private const val CONNECTION_TIMEOUT_MS = 5000
        /**
         * Set as the read timeout on every socket. A timed-out read throws SocketTimeoutException,
         * which receiveDataFromSocket turns into null, so the reader loops keep the connection open
         * and try again.
         */
        private const val SOCKET_TIMEOUT_MS = 30000
        /**
         * Received frames whose declared length falls outside 1..MAX_PACKET_SIZE are discarded by
         * receiveDataFromSocket.
         */
        private const val MAX_PACKET_SIZE = 1024 * 1024 // 1 MB
    }

    override val transportType: String? = "wifi_direct"

    override val isInternetCapable: Boolean = false

    private val appContext = context.applicationContext
    /**
     * This is null on devices without Wi-Fi Direct, and channel is then null too. start, stop and
     * the receiver check both before doing anything.
     */
    private val wifiP2pManager = appContext.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * The channel is bound to the main looper, so ActionListener and request callbacks are
     * delivered on the main thread.
     */
    private val channel: WifiP2pManager.Channel? = wifiP2pManager?.initialize(appContext, Looper.getMainLooper(), null)

    private var wifiP2pReceiver: BroadcastReceiver? = null
    private val intentFilter = IntentFilter().apply {
        addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
    }

    /**
     * Keyed by the peer's MAC deviceAddress. Entries are only added by PEERS_CHANGED and cleared
     * by stop.
     */
    private val discoveredPeers = java.util.concurrent.ConcurrentHashMap<String, WifiP2pDevice>()
    /**
     * Keyed by the peer's mesh id (the remote IP if the peer sent none). A concurrent map is used
     * because the accept thread, the reader threads, the main thread and send callers all change it.
     */
    private val connectedClients = java.util.concurrent.ConcurrentHashMap<String, Socket>()
    private var serverSocket: ServerSocket? = null
    /**
     * Having a single thread means at most one accept loop runs at a time.
     */
    private val serverExecutor = Executors.newSingleThreadExecutor()
    private var isServerRunning = false
    private var currentGroup: WifiP2pGroup? = null
    private var isGroupOwner = false
    /**
     * Set only after a client has connected to the owner. send uses it to look up the owner's
     * socket in connectedClients.
     */
    private var groupOwnerAddress: String? = null

    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null

    override var state: ConnectionState = ConnectionState.DISCONNECTED
        /**
         * The listener and the log fire only on a real change, so assigning the same state twice
         * notifies once.
         */
        private set(value) {
            if (field != value) {
                field = value
                stateListener?.invoke(value)
                MeshLogger.i("WiFiDirectTransport state: $value")
            }
        }

    init {
        MeshLogger.i("WiFiDirectTransport initialized for device: $deviceId")
        if (wifiP2pManager == null || channel == null) {
            MeshLogger.e("WiFi Direct not supported on this device")
        }
    }

    override fun start() {
        if (wifiP2pManager == null || channel == null) {
            MeshLogger.e("WiFi Direct not available")
            return
        }

        // Check required permissions
        if (!PermissionChecker.hasWifiDirectPermissions(appContext)) {
            val missingPermissions = PermissionChecker.getMissingPermissions(appContext, "wifi_direct")
            MeshLogger.e("Missing WiFi Direct permissions: ${missingPermissions.joinToString(", ")}")
            MeshLogger.e("Cannot start WiFi Direct transport without required permissions")
            state = ConnectionState.DISCONNECTED
            return
        }

        MeshLogger.i("WiFiDirectTransport starting...")
        // CONNECTING is followed almost at once by CONNECTED below, before discovery or a
        // connection report back, so CONNECTED only means the transport has started.
        state = ConnectionState.CONNECTING

        wifiP2pReceiver = WiFiDirectBroadcastReceiver()
        // Registering before discovery starts ensures the PEERS_CHANGED and CONNECTION_CHANGED
        // broadcasts it triggers are received.
        appContext.registerReceiver(wifiP2pReceiver, intentFilter)

        // Start peer discovery; peers found are connected to from the PEERS_CHANGED broadcast
        wifiP2pManager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                MeshLogger.i("WiFi Direct peer discovery started")
            }

            override fun onFailure(reason: Int) {
                MeshLogger.e("WiFi Direct peer discovery failed: $reason")
            }
        })

        state = ConnectionState.CONNECTED
    }

    override fun stop() {
        MeshLogger.i("WiFiDirectTransport stopping...")

        // Clearing the flag before closing lets the accept loop end quietly. close makes accept
        // throw, and that error is logged only while the flag is still true.
        isServerRunning = false
        serverSocket?.close()
        serverSocket = null

        // Close all client connections
        connectedClients.values.forEach { socket ->
            try {
                socket.close()
            } catch (e: IOException) {
                MeshLogger.e("Error closing client socket", e)
            }
        }
        // Reader threads whose sockets were just closed also remove their own entries, so this
        // clear and their removals overlap.
        connectedClients.clear()

        // Remove group
        if (wifiP2pManager != null && channel != null) {
            // removeGroup is asynchronous, and its result is only logged.
            wifiP2pManager.removeGroup(channel, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    MeshLogger.i("WiFi Direct group removed")
                }

                override fun onFailure(reason: Int) {
                    MeshLogger.w("Failed to remove group: $reason")
                }
            })
        }

        // stop can run without a prior start, or twice. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and that is caught here.
        wifiP2pReceiver?.let {
            try {
                appContext.unregisterReceiver(it)
                MeshLogger.d("WiFi Direct receiver unregistered")
            } catch (e: IllegalArgumentException) {
                MeshLogger.w("Receiver already unregistered: ${e.message}")
            }
        }
        wifiP2pReceiver = null
        discoveredPeers.clear()
        currentGroup = null
        isGroupOwner = false
        groupOwnerAddress = null

        state = ConnectionState.DISCONNECTED

        MeshLogger.i("WiFiDirectTransport stopped")
    }

    override fun send(packet: Packet, nodeId: String?) {
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send packet: not connected")
            return
        }

        // Serialized once and reused for every socket in a broadcast.
        val data = serializePacket(packet)

        if (nodeId == null) {
            // Broadcast to all connected clients
            MeshLogger.d("Broadcasting packet to ${connectedClients.size} clients")
            // A failed write to one client is logged but the socket stays in the map. Its reader
            // thread removes it when its own stream fails.
            connectedClients.values.forEach { socket ->
                try {
                    sendDataToSocket(socket, data)
                } catch (e: IOException) {
                    MeshLogger.e("Failed to broadcast to client", e)
                }
            }
        } else {
            // Send to specific peer
            val socket = connectedClients[nodeId]
            if (socket != null) {
                try {
                    sendDataToSocket(socket, data)
                    MeshLogger.d("Sent packet to $nodeId")
                } catch (e: IOException) {
                    MeshLogger.e("Failed to send to $nodeId", e)
                    connectedClients.remove(nodeId)
                    socket.close()
                }
            } else {
                // If we're a client, forward through Group Owner
                if (!isGroupOwner) {
                    val goAddress = groupOwnerAddress
                    if (goAddress != null) {
                        val goSocket = connectedClients[goAddress]
                        if (goSocket != null) {
                            try {
                                sendDataToSocket(goSocket, data)
                                MeshLogger.d("Forwarded packet via Group Owner")
                            } catch (e: IOException) {
                                MeshLogger.e("Failed to forward via GO", e)
                            }
                        }
                    }
                } else {
                    MeshLogger.w("Peer $nodeId not connected")
                }
            }
        }
    }

    /**
     * Discovered peers and group clients are listed by their MAC deviceAddress, connected peers by
     * the mesh id their socket is stored under, which send takes. lastSeen is the time of this call,
     * not the time of discovery.
     */
    override fun getDiscoveredNodes(): List<Node> {
        val nodes = mutableListOf<Node>()

        // Add discovered peers
        discoveredPeers.values.forEach { device ->
            nodes.add(Node(device.deviceAddress, device.deviceAddress, System.currentTimeMillis()))
        }

        // Add connected clients (if Group Owner)
        currentGroup?.clientList?.forEach { device ->
            nodes.add(Node(device.deviceAddress, device.deviceAddress, System.currentTimeMillis()))
        }

        // Add peers with an open socket, under their mesh id
        connectedClients.keys.forEach { id -> nodes.add(Node(id, id, System.currentTimeMillis())) }

        // distinctBy keeps the first occurrence, so a device that is both discovered and a group
        // client is listed once, from its discoveredPeers entry.
        return nodes.distinctBy { it.id }
    }

    override fun setPacketListener(listener: (Packet) -> Unit) {
        this.packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        this.stateListener = listener
    }

    /**
     * handleConnectionInfo calls this for each broadcast as owner. The guard only holds once a loop
     * has set isServerRunning, but the single-thread executor runs any second task only after the
     * first loop has ended.
     */
    private fun startServerSocket() {
        if (isServerRunning) return

        serverExecutor.execute {
            if (state != ConnectionState.CONNECTED) return@execute
            try {
                serverSocket = ServerSocket(serverPort)
                isServerRunning = true
                MeshLogger.i("WiFi Direct server socket listening on port $serverPort")

                while (isServerRunning) {
                    try {
                        // This blocks until a client connects or the server socket is closed.
                        val clientSocket = serverSocket?.accept()
                        if (clientSocket != null) {
                            clientSocket.soTimeout = SOCKET_TIMEOUT_MS
                            val clientAddress = clientSocket.inetAddress.hostAddress ?: "unknown"
                            MeshLogger.i("Client connected: $clientAddress")

                            // Handle client in separate thread. A second connection from the same
                            // peer replaces the earlier entry in the map.
                            Thread {
                                val clientId = exchangeIds(clientSocket, clientAddress)
                                connectedClients[clientId] = clientSocket
                                handleClient(clientSocket, clientId)
                            }.start()
                        }
                    } catch (e: IOException) {
                        if (isServerRunning) {
                            MeshLogger.e("Error accepting client connection", e)
                        }
                    }
                }
            } catch (e: IOException) {
                MeshLogger.e("Error starting server socket", e)
            }
        }
    }

    /**
     * A null result (bad length, timeout or an undecodable payload) is skipped and reading
     * continues. The loop ends when stop clears isServerRunning, the socket closes or an
     * IOException escapes, end of stream included. The finally block then drops the map entry and
     * closes the socket.
     */
    private fun handleClient(socket: Socket, clientId: String?) {
        try {
            val inputStream = socket.getInputStream()

            while (isServerRunning && !socket.isClosed) {
                val packet = receiveDataFromSocket(inputStream)
                if (packet != null) {
                    MeshLogger.d("Received packet from $clientId")
                    packetListener?.invoke(packet)
                }
            }
        } catch (e: IOException) {
            MeshLogger.e("Error handling client $clientId", e)
        } finally {
            clientId?.let { connectedClients.remove(it, socket) }
            socket.close()
        }
    }

    /**
     * Every call starts a new thread. The owner's socket is registered under the owner's mesh id,
     * and groupOwnerAddress is set to that id, only after connect succeeds within
     * CONNECTION_TIMEOUT_MS. The read loop ignores isServerRunning and stops only when the socket is
     * closed or throws, end of stream included; the owner is then dropped and the socket closed.
     */
    private fun connectToGroupOwner(groupOwnerAddress: String?) {
        if (groupOwnerAddress == null) return

        Thread {
            val socket = Socket()
            try {
                socket.connect(
                    java.net.InetSocketAddress(groupOwnerAddress, serverPort),
                    CONNECTION_TIMEOUT_MS
                )
                socket.soTimeout = SOCKET_TIMEOUT_MS
                val ownerId = exchangeIds(socket, groupOwnerAddress)

                MeshLogger.i("Connected to Group Owner: $groupOwnerAddress ($ownerId)")

                connectedClients.put(ownerId, socket)?.close()
                this.groupOwnerAddress = ownerId

                val inputStream = socket.getInputStream()

                while (!socket.isClosed) {
                    val packet = receiveDataFromSocket(inputStream)
                    if (packet != null) {
                        packetListener?.invoke(packet)
                    }
                }
            } catch (e: IOException) {
                MeshLogger.e("Error connecting to Group Owner", e)
            } finally {
                connectedClients.values.remove(socket)
                socket.close()
            }
        }.start()
    }

    /**
     * Both ends write a packet carrying their own mesh id as the first frame on a new socket and
     * read the peer's, so the socket can be stored under the id that send and getDiscoveredNodes
     * use. A peer whose first frame does not arrive is known by the fallback, its IP.
     */
    private fun exchangeIds(socket: Socket, fallback: String): String = try {
        sendDataToSocket(socket, serializePacket(Packet(source = deviceId, destination = null, payload = ByteArray(0), type = PacketType.CONTROL)))
        receiveDataFromSocket(socket.getInputStream())?.source?.ifEmpty { null } ?: fallback
    } catch (e: IOException) {
        fallback
    }

    /**
     * Frame format: a 4-byte big-endian length followed by the payload. For example, a 300-byte
     * payload is preceded by 00 00 01 2C. receiveDataFromSocket reads the same layout.
     */
    private fun sendDataToSocket(socket: Socket, data: ByteArray) {
        val outputStream: OutputStream = socket.getOutputStream()

        // Write packet length (4 bytes)
        val lengthBytes = ByteArray(4)
        lengthBytes[0] = (data.size shr 24).toByte()
        lengthBytes[1] = (data.size shr 16).toByte()
        lengthBytes[2] = (data.size shr 8).toByte()
        lengthBytes[3] = data.size.toByte()
        outputStream.write(lengthBytes)

        // Write packet data
        outputStream.write(data)
        outputStream.flush()
    }

    private fun receiveDataFromSocket(inputStream: InputStream): Packet? {
        try {
            // Read packet length (4 bytes)
            val lengthBytes = ByteArray(4)
            var bytesRead = 0
            while (bytesRead < 4) {
                // read may return fewer bytes than asked for, so the loop repeats until all 4
                // arrive. A return of -1 means end of stream: the peer has closed the connection.
                val read = inputStream.read(lengthBytes, bytesRead, 4 - bytesRead)
                if (read == -1) throw java.io.EOFException()
                bytesRead += read
            }

            // Masking with 0xFF undoes sign extension, so 00 00 01 2C gives 300. A first byte of
            // 0x80 or above gives a negative length, which the check below rejects.
            val length = ((lengthBytes[0].toInt() and 0xFF) shl 24) or
                        ((lengthBytes[1].toInt() and 0xFF) shl 16) or
                        ((lengthBytes[2].toInt() and 0xFF) shl 8) or
                        (lengthBytes[3].toInt() and 0xFF)

            if (length <= 0 || length > MAX_PACKET_SIZE) {
                MeshLogger.w("Invalid packet length: $length")
                if (length > MAX_PACKET_SIZE) {
                    val buffer = ByteArray(8192)
                    var remaining = length
                    while (remaining > 0) {
                        val read = inputStream.read(buffer, 0, minOf(buffer.size, remaining))
                        if (read == -1) throw java.io.EOFException()
                        remaining -= read
                    }
                }
                return null
            }

            // Read packet data
            val data = ByteArray(length)
            bytesRead = 0
            while (bytesRead < length) {
                val read = inputStream.read(data, bytesRead, length - bytesRead)
                if (read == -1) throw java.io.EOFException()
                bytesRead += read
            }

            // PacketSerializer failures become null through getOrNull, and so does a read timeout;
            // any other IOException reaches the caller as a closed connection.
            return deserializePacket(data)
        } catch (e: java.net.SocketTimeoutException) {
            return null
        }
    }

    private fun serializePacket(packet: Packet): ByteArray {
        return PacketSerializer.serialize(packet)
    }

    private fun deserializePacket(data: ByteArray): Packet? {
        return PacketSerializer.deserialize(data).getOrNull()
    }

    /**
     * A receiver registered without a handler runs onReceive on the main thread, the same thread
     * as the channel callbacks.
     */
    private inner class WiFiDirectBroadcastReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val manager = wifiP2pManager ?: return
            val ch = channel ?: return

            when (intent.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        MeshLogger.i("WiFi Direct enabled")
                    } else {
                        MeshLogger.w("WiFi Direct disabled")
                    }
                }

                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                    // Peers are only added or overwritten here and never removed, so peers that go
                    // out of range stay listed until stop. Each peer still AVAILABLE (not invited
                    // or connected) is asked to connect; group owner negotiation then decides the
                    // roles, which arrive through CONNECTION_CHANGED.
                    manager.requestPeers(ch) { peers: WifiP2pDeviceList ->
                        MeshLogger.i("Discovered ${peers.deviceList.size} WiFi Direct peers")
                        peers.deviceList.forEach { device ->
                            discoveredPeers[device.deviceAddress] = device
                            if (device.status == WifiP2pDevice.AVAILABLE) {
                                manager.connect(ch, WifiP2pConfig().apply { deviceAddress = device.deviceAddress }, object : WifiP2pManager.ActionListener {
                                    override fun onSuccess() {
                                        MeshLogger.i("WiFi Direct connection to ${device.deviceAddress} requested")
                                    }

                                    override fun onFailure(reason: Int) {
                                        MeshLogger.w("WiFi Direct connection to ${device.deviceAddress} failed: $reason")
                                    }
                                })
                            }
                        }
                    }
                }

                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                    // Connection info and group info are requested separately. currentGroup
                    // becomes null when no group exists.
                    manager.requestConnectionInfo(ch) { info: WifiP2pInfo ->
                        handleConnectionInfo(info)
                    }
                    manager.requestGroupInfo(ch) { group: WifiP2pGroup? ->
                        currentGroup = group
                    }
                }

                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> {
                    val device = intent.getParcelableExtra<WifiP2pDevice>(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
                    val deviceName = device?.deviceName ?: "unknown"
                    MeshLogger.d("This device: $deviceName")
                }
            }
        }
    }

    /**
     * Nothing happens until a group has formed. An owner starts the server. A client dials the
     * owner's IP, and each such broadcast received as a client starts another connection attempt.
     */
    private fun handleConnectionInfo(info: WifiP2pInfo) {
        if (info.groupFormed) {
            if (info.isGroupOwner) {
                MeshLogger.i("This device is Group Owner")
                isGroupOwner = true
                startServerSocket()
            } else {
                val goAddress = info.groupOwnerAddress
                MeshLogger.i("This device is Group Client, connecting to GO: ${goAddress?.hostAddress}")
                isGroupOwner = false
                info.groupOwnerAddress?.hostAddress?.let { ip ->
                    connectToGroupOwner(ip)
                }
            }
        }
    }
}
