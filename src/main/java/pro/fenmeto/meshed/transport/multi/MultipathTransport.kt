/*
 * Sends and receives serialized mesh packets as UDP datagrams over the WiFi and cellular networks
 * the system reports, keeping one socket per network type and binding it to that network. A
 * connectivity callback adds and removes paths and their sockets, and each new socket starts a
 * fresh metrics record. send scores the paths from those metrics, transmits on the best one in a
 * coroutine and, after a failure, retries once on another path. A polling loop reads every open
 * socket, passes packets from other devices to the listener and records each sender's address,
 * which later unicast sends look up by node id. start must run before send, because send refuses
 * to work unless the state is CONNECTED.
 */
package pro.fenmeto.meshed.transport.multi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger
import pro.fenmeto.meshed.utils.PacketSerializer

/**
 * Multi-path transport for mobile devices
 * Sends over WiFi or cellular paths, picking the best-scoring one and falling back to another
 */
class MultipathTransport(
    context: Context,
    private val deviceId: String?,
    private val port: Int = 5683,
    private val broadcastAddress: String = "255.255.255.255"
) : Transport {

    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Assigning the current state again does nothing; only a real change reaches the state
     * listener.
     */
    override var state: ConnectionState = ConnectionState.DISCONNECTED
        private set(value) {
            if (field != value) {
                field = value
                stateListener?.invoke(value)
            }
        }

    override val transportType: String? = "multipath"
    override val isInternetCapable: Boolean = true

    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null

    // Available network paths
    private val availablePaths = ConcurrentHashMap<PathType, NetworkPath>()
    /**
     * Holds an entry only for paths whose socket was created successfully; selectBestPath scores a
     * path without an entry as 0.
     */
    private val pathMetrics = ConcurrentHashMap<PathType, PathMetrics>()

    // Discovered nodes
    private val discoveredNodes = ConcurrentHashMap<String, Node>()

    private var receiveJob: Job? = null
    private var metricsJob: Job? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the receive and metrics
     * loops.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Sequence number for tracking
    private val sequenceNumber = AtomicLong(0)
    private val pendingAcks = ConcurrentHashMap<Long, PendingPacket>()

    // Sockets for each network path
    private var wifiSocket: DatagramSocket? = null
    private var cellularSocket: DatagramSocket? = null

    enum class PathType {
        WIFI,
        CELLULAR,
        BLE
    }

    data class NetworkPath(
        val type: PathType,
        val network: Network
    )

    /**
     * updatePathMetrics changes these counters under a lock on the instance. successRate starts at
     * 1.0, so a path with no sends yet scores full reliability.
     */
    data class PathMetrics(
        val pathType: PathType,
        var latencyMs: Int = 0,
        var currentThroughputBps: Long = 0,
        var totalBytesSent: Long = 0,
        var successfulSends: Int = 0,
        var failedSends: Int = 0,
        var successRate: Double = 1.0
    )

    data class PendingPacket(
        val sequenceNumber: Long,
        val data: ByteArray,
        val timestamp: Long,
        val path: PathType
    )

    companion object {
        private const val ACK_TIMEOUT_MS = 5000L
        private const val MAX_RETRIES = 3
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return

            // WiFi is tested first, so a network reporting both transports is treated as a WiFi
            // path. A new network of a matched type replaces any network already stored under that
            // key.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    MeshLogger.i("WiFi path available")
                    availablePaths[PathType.WIFI] = NetworkPath(PathType.WIFI, network)
                    // The socket is built asynchronously, so the path can be chosen before its
                    // socket exists. In that case sendOnPath throws and the fallback is tried.
                    initializeSocket(PathType.WIFI, network)
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    MeshLogger.i("Cellular path available")
                    availablePaths[PathType.CELLULAR] = NetworkPath(PathType.CELLULAR, network)
                    initializeSocket(PathType.CELLULAR, network)
                }
            }

            // Runs even when the network matched neither transport, and recomputes the state from
            // the current path map.
            updateConnectionState()
        }

        override fun onLost(network: Network) {
            // Removes each entry that points at the lost network and closes its socket inside the
            // predicate. Losing the WiFi network therefore leaves a cellular entry and its socket
            // untouched.
            availablePaths.entries.removeIf { entry ->
                val lost = entry.value.network == network
                if (lost) closeSocket(entry.key)
                lost
            }
            updateConnectionState()
        }
    }

    /**
     * Reports CONNECTED as soon as registration and the loops are started, whether or not a path
     * exists yet. Later callbacks move the state between CONNECTED and CONNECTING.
     */
    override fun start() {
        MeshLogger.i("MultipathTransport starting for device: $deviceId")
        state = ConnectionState.CONNECTING

        // Register for network changes; one request matches WiFi or cellular, because a callback
        // may be registered only once
        val pathRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        // Networks that already match are reported through onAvailable after registration, which
        // is how the first paths appear.
        connectivityManager.registerNetworkCallback(pathRequest, networkCallback)

        // Start metrics collection
        startMetricsCollection()

        // Start receiving
        startReceiving()

        state = ConnectionState.CONNECTED
        MeshLogger.i("MultipathTransport started with ${availablePaths.size} paths")
    }

    override fun stop() {
        MeshLogger.i("MultipathTransport stopping")

        // Cancelling first makes isActive false. The SocketException raised when a socket closes
        // during a receive is then swallowed without logging.
        receiveJob?.cancel()
        metricsJob?.cancel()

        // unregisterNetworkCallback throws if the callback is not registered, for example when
        // start never ran; stop logs this and continues.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            MeshLogger.w("Failed to unregister network callback: ${e.message}")
        }

        wifiSocket?.close()
        cellularSocket?.close()

        availablePaths.clear()
        pathMetrics.clear()
        discoveredNodes.clear()

        state = ConnectionState.DISCONNECTED
    }

    /**
     * A non-null nodeId needs a node learned from received traffic, while a null nodeId broadcasts
     * to broadcastAddress. Socket I/O runs in a coroutine, so send returns before the datagram
     * goes out, and failures show only in logs and metrics.
     */
    override fun send(packet: Packet, nodeId: String?) {
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send: not connected")
            return
        }

        if (nodeId != null && discoveredNodes[nodeId]?.address == null) {
            MeshLogger.w("Cannot send: node $nodeId not discovered")
            return
        }

        val data = PacketSerializer.serialize(packet)

        // Select best path based on metrics
        val bestPath = selectBestPath(data.size)
        if (bestPath == null) {
            MeshLogger.e("No available paths for sending")
            return
        }

        // On failure the chosen path's failed count rises, which lowers its score for later sends,
        // and one other path is tried.
        scope.launch {
            try {
                sendOnPath(bestPath, data, nodeId)
                updatePathMetrics(bestPath, data.size, true)
            } catch (e: Exception) {
                MeshLogger.e("Send failed on ${bestPath.type}", e)
                updatePathMetrics(bestPath, data.size, false)

                // Try fallback path
                tryFallbackPath(data, nodeId, bestPath.type)
            }
        }
    }

    /**
     * Returns a list copied from the map's current values.
     */
    override fun getDiscoveredNodes(): List<Node> {
        return discoveredNodes.values.toList()
    }

    override fun setPacketListener(listener: (Packet) -> Unit) {
        packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        stateListener = listener
    }

    fun getAvailablePaths(): List<PathType> {
        return availablePaths.keys.toList()
    }

    fun getPathMetrics(): Map<PathType, PathMetrics> {
        return pathMetrics.toMap()
    }

    /**
     * Adds up the bit count of each path's most recent send.
     */
    fun getAggregatedThroughput(): Long {
        return pathMetrics.values.sumOf { it.currentThroughputBps }
    }

    private fun selectBestPath(dataSize: Int): NetworkPath? {
        if (availablePaths.isEmpty()) return null

        // Sort paths by performance metrics, highest score first; paths without metrics score 0
        val sortedPaths = availablePaths.values.sortedByDescending { path ->
            pathMetrics[path.type]?.let { metrics ->
                val throughputScore = metrics.currentThroughputBps.toDouble() / 1_000_000 // Mbps
                // The +1 keeps the division defined when latencyMs is 0, which gives 1000.
                val latencyScore = 1000.0 / (metrics.latencyMs + 1) // Lower latency is better
                val reliabilityScore = metrics.successRate * 100
                // A constant preference for WiFi over any other path type.
                val costScore = if (path.type == PathType.WIFI) 1.0 else 0.5

                // Example: last send 1000 bytes (8000 bps), latency 10 ms, success rate 1.0. WiFi
                // scores 0.3·0.008 + 0.2·90.9 + 0.3·100 + 0.2·1.0 ≈ 48.4, and cellular ≈ 48.3.
                // Latency and reliability dominate, because throughput measured in Mbps stays
                // tiny.
                throughputScore * 0.3 + latencyScore * 0.2 + reliabilityScore * 0.3 + costScore * 0.2
            } ?: 0.0
        }

        // sortedByDescending is stable, so paths with equal scores keep the map's iteration order.
        return sortedPaths.firstOrNull()
    }

    /**
     * BLE has no socket, so it throws, as does a path whose socket is not built yet or was closed.
     * For a unicast target with no known node or address, the method returns without sending and
     * without throwing, and the caller records a success.
     */
    private fun sendOnPath(path: NetworkPath, data: ByteArray, nodeId: String?) {
        val socket = when (path.type) {
            PathType.WIFI -> wifiSocket
            PathType.CELLULAR -> cellularSocket
            else -> null
        } ?: throw IllegalStateException("Socket not available for ${path.type}")

        val targetAddress = if (nodeId != null) {
            discoveredNodes[nodeId]?.address?.let { InetAddress.getByName(it) }
        } else {
            // getByName parses a literal IP string without a name lookup.
            InetAddress.getByName(broadcastAddress)
        } ?: return

        // The destination port is the same port this transport binds locally, so peers must use
        // the same port value.
        val packet = DatagramPacket(data, data.size, targetAddress, port)
        socket.send(packet)

        MeshLogger.d("Sent ${data.size} bytes via ${path.type}")
    }

    /**
     * Takes the first other path in map iteration order rather than the next-best score, and makes
     * one attempt. A fallback failure is only logged.
     */
    private fun tryFallbackPath(data: ByteArray, nodeId: String?, failedPath: PathType) {
        val fallbackPath = availablePaths.values.firstOrNull { it.type != failedPath }
        if (fallbackPath != null) {
            MeshLogger.i("Falling back to ${fallbackPath.type}")
            try {
                sendOnPath(fallbackPath, data, nodeId)
                updatePathMetrics(fallbackPath, data.size, true)
            } catch (e: Exception) {
                MeshLogger.e("Fallback send also failed", e)
            }
        }
    }

    /**
     * Each call builds a new socket. On success it replaces the field for that type and resets
     * that type's metrics to defaults.
     */
    private fun initializeSocket(pathType: PathType, network: Network) {
        scope.launch {
            // Declared outside the apply block so the catch can close the socket if network
            // binding or port binding throws.
            var created: DatagramSocket? = null
            try {
                // Create socket and bind to specific network
                val socket = DatagramSocket(null).also { created = it }.apply {
                    // Set before bind, since address reuse affects only a later bind; both path
                    // sockets bind the same local port. network.bindSocket sends this socket's
                    // traffic over that network whatever the default network is, and broadcast
                    // must be on to send to broadcastAddress.
                    reuseAddress = true
                    broadcast = true

                    // Bind to specific network interface
                    network.bindSocket(this)

                    // Bind to port (this transport's, not the socket's unset remote port)
                    bind(InetSocketAddress(this@MultipathTransport.port))
                }

                when (pathType) {
                    PathType.WIFI -> wifiSocket = socket
                    PathType.CELLULAR -> cellularSocket = socket
                    else -> {}
                }

                // Initialize metrics for this path
                pathMetrics[pathType] = PathMetrics(pathType)

                MeshLogger.i("Socket initialized for $pathType on port $port")
            } catch (e: Exception) {
                created?.close()
                MeshLogger.e("Failed to initialize socket for $pathType", e)
            }
        }
    }

    private fun closeSocket(pathType: PathType) {
        when (pathType) {
            PathType.WIFI -> { wifiSocket?.close(); wifiSocket = null }
            PathType.CELLULAR -> { cellularSocket?.close(); cellularSocket = null }
            else -> {}
        }
    }

    /**
     * Polls the sockets one after another, and each receive blocks for up to 100 ms. With both
     * sockets open, one pass takes up to about 210 ms including the 10 ms pause.
     */
    private fun startReceiving() {
        receiveJob = scope.launch {
            while (isActive) {
                // Try to receive on all active sockets
                listOf(wifiSocket, cellularSocket).filterNotNull().forEach { socket ->
                    try {
                        // 65535 bytes holds the largest UDP payload, so no datagram is cut short.
                        val buffer = ByteArray(65535)
                        val datagramPacket = DatagramPacket(buffer, buffer.size)

                        socket.soTimeout = 100 // 100ms timeout
                        socket.receive(datagramPacket)

                        // The copy trims the buffer to the received length before deserialization.
                        val data = datagramPacket.data.copyOf(datagramPacket.length)
                        val packet = PacketSerializer.deserializeNullable(data)

                        // Drops undecodable datagrams and packets whose source is this device,
                        // such as its own broadcasts coming back.
                        if (packet != null && packet.source != deviceId) {
                            packetListener?.invoke(packet)
                            // Every received packet refreshes the sender's address and last-seen
                            // time. The address comes from the datagram's source, and it is what
                            // unicast sends use.
                            updateDiscoveredNode(packet.source, datagramPacket.address.hostAddress ?: "")
                        }
                    } catch (e: SocketTimeoutException) {
                        // Expected timeout, continue
                    } catch (e: Exception) {
                        // After cancellation, errors such as a closed socket are not logged.
                        if (isActive) {
                            MeshLogger.w("Receive error: ${e.message}")
                        }
                    }
                }

                delay(10) // Small delay between receive attempts
            }
        }
    }

    private fun startMetricsCollection() {
        metricsJob = scope.launch {
            while (isActive) {
                // Collect metrics every 5 seconds
                availablePaths.keys.forEach { pathType ->
                    measurePathLatency(pathType)
                }

                // Refreshes the latency value of each current path every 5 seconds.
                delay(5000)
            }
        }
    }

    private suspend fun measurePathLatency(pathType: PathType) {
        val startTime = System.currentTimeMillis()

        val metrics = pathMetrics[pathType] ?: return

        // Estimate: elapsed time plus a fixed 10 ms
        metrics.latencyMs = (System.currentTimeMillis() - startTime).toInt() + 10
    }

    /**
     * The denominator is never zero, because one counter was just incremented. Example: 3
     * successes and 1 failure give successRate 3/4 = 0.75, and a 1200-byte send sets
     * currentThroughputBps to 9600 regardless of elapsed time. A path with no metrics entry
     * records nothing.
     */
    private fun updatePathMetrics(path: NetworkPath, bytes: Int, success: Boolean) {
        val metrics = pathMetrics[path.type] ?: return

        // The lock stops concurrent send coroutines from losing increments. getPathMetrics copies
        // only the map, so callers receive these same live objects.
        synchronized(metrics) {
            metrics.totalBytesSent += bytes
            if (success) {
                metrics.successfulSends++
            } else {
                metrics.failedSends++
            }

            metrics.successRate = metrics.successfulSends.toDouble() /
                    (metrics.successfulSends + metrics.failedSends).toDouble()

            // Throughput taken from the last send only
            metrics.currentThroughputBps = (bytes * 8).toLong()
        }
    }

    /**
     * Replaces any earlier entry for the node, so the map keeps the latest address and time. Null
     * ids are not stored.
     */
    private fun updateDiscoveredNode(nodeId: String?, address: String) {
        if (nodeId == null) return

        discoveredNodes[nodeId] = Node(
            nodeId,
            address,
            System.currentTimeMillis()
        )
    }

    /**
     * Only the presence of a path counts, not whether its socket exists.
     */
    private fun updateConnectionState() {
        state = if (availablePaths.isNotEmpty()) {
            ConnectionState.CONNECTED
        } else {
            ConnectionState.CONNECTING
        }
    }
}
