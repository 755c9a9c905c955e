/*
 * Carries mesh packets between nearby Android devices as WiFi Aware discovery messages, without
 * joining an access point. start checks the API level, radio availability and permissions, then
 * attaches. Once the attach callback fires, it opens a publish session and a subscribe session on
 * the same service name, and reports CONNECTED when the first of them has started. Both sessions
 * record each peer they discover in discoveredPeers, keyed by PeerHandle and holding the id that
 * peer advertised, and both pass incoming messages through PacketSerializer to the packet
 * listener. send finds its targets in that map, so nothing can be sent before a peer is
 * discovered; stop closes every session and empties the shared maps.
 */
package pro.fenmeto.meshed.transport.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.Looper
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger
import pro.fenmeto.meshed.utils.PacketSerializer
import pro.fenmeto.meshed.utils.PermissionChecker
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * Transport over WiFi Aware (Neighbor Awareness Networking - NAN).
 *
 * Limitations:
 * - Requires WiFi to be ON (even without connecting to a network)
 * - Android 8.0+ only
 */
@SuppressLint("MissingPermission")
class WiFiAwareTransport(
    context: Context,
    private val deviceId: String?,
) : Transport {
    override val transportType = "wifi_aware"

    // Not Internet-capable (local P2P only)
    override val isInternetCapable = false

    // Application context
    private val appContext = context.applicationContext

    /**
     * Stays null below API 26 or when the system offers no WiFi Aware service, and start returns
     * early in either case.
     */
    private var wifiAwareManager: WifiAwareManager? = null

    /**
     * These fields are filled in later by the attach and discovery callbacks, so they are null
     * until those callbacks have run; send and createDataPath read them as they are, without
     * waiting.
     */
    private var wifiAwareSession: WifiAwareSession? = null
    private var publishDiscoverySession: PublishDiscoverySession? = null
    private var subscribeDiscoverySession: SubscribeDiscoverySession? = null

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager

    /**
     * Both discovery callbacks write here. If the same handle is found twice, the later Node
     * replaces the earlier one and lastSeen is refreshed. The map is also read by send and
     * getDiscoveredNodes.
     */
    private val discoveredPeers = ConcurrentHashMap<PeerHandle, Node>()
    /**
     * Entries are added in onAvailable and removed in onLost inside createDataPath; stop clears
     * them all.
     */
    private val activeNetworks = ConcurrentHashMap<PeerHandle, Network>()

    private var serverSocket: ServerSocket? = null

    private var packetListener: ((Packet) -> Unit)? = null
    private var stateListener: ((ConnectionState) -> Unit)? = null

    /**
     * Changed only through setState, so each transition reaches the listener once.
     */
    private var currentState = ConnectionState.DISCONNECTED

    companion object {
        private const val SERVICE_NAME = "mesh-network"
        private const val PASSPHRASE = "PLACEHOLDER_PASSPHRASE"
        /**
         * Passed as the message id of every sendMessage call, so all packets carry the same value.
         */
        private const val MESSAGE_ID = 1
        private const val DATA_PATH_PORT = 8889
    }

    /**
     * Resolves the manager once, when the object is built. A failure here is only logged:
     * wifiAwareManager stays null and start then does nothing.
     */
    init {
        MeshLogger.i("WiFiAwareTransport initialized for device: $deviceId")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MeshLogger.e("WiFi Aware requires Android 8.0+ (API 26+)")
        } else {
            wifiAwareManager = appContext.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager

            if (wifiAwareManager == null) {
                MeshLogger.e("WiFi Aware not supported on this device")
            }
        }
    }

    override val state: ConnectionState
        get() = currentState

    /**
     * Repeats are dropped, so setting the current state again neither notifies nor logs; for
     * example, stop on a transport that is already disconnected fires nothing. The field is
     * updated before the listener runs, so a listener that reads state sees the new value.
     */
    private fun setState(value: ConnectionState) {
        if (currentState != value) {
            currentState = value
            stateListener?.invoke(value)
            MeshLogger.i("WiFiAwareTransport state changed: $value")
        }
    }

    override fun start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MeshLogger.e("WiFi Aware not available on Android < 8.0")
            return
        }

        val manager = wifiAwareManager
        if (manager == null) {
            MeshLogger.e("WiFi Aware not supported on this device")
            return
        }

        // isAvailable follows the current radio state, which can change after the object is built,
        // so it is checked on every start instead of in init.
        if (!manager.isAvailable) {
            MeshLogger.w("WiFi Aware not currently available (WiFi off or not supported)")
            return
        }

        if (!PermissionChecker.hasWifiAwarePermissions(appContext)) {
            val missingPermissions = PermissionChecker.getMissingPermissions(appContext, "wifi_aware")
            MeshLogger.e("Missing WiFi Aware permissions: ${missingPermissions.joinToString(", ")}")
            return
        }

        MeshLogger.i("WiFiAwareTransport starting...")
        // CONNECTING is reported first because the outcome arrives later through the callback.
        setState(ConnectionState.CONNECTING)

        // Attach to WiFi Aware
        val attachCallback =
            object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    MeshLogger.i("WiFi Aware session attached")
                    if (currentState != ConnectionState.CONNECTING) {
                        // stop ran before the attach completed, so this session is not used.
                        session.close()
                        return
                    }
                    wifiAwareSession = session
                    // Both roles run at once, so each device advertises itself and also looks for
                    // others. CONNECTED follows when onPublishStarted or onSubscribeStarted
                    // confirms a session.
                    startPublishing(session)
                    startSubscribing(session)
                }

                override fun onAttachFailed() {
                    MeshLogger.e("WiFi Aware attach failed")
                    setState(ConnectionState.DISCONNECTED)
                }
            }

        // The callbacks are delivered on the main looper thread.
        manager.attach(attachCallback, Handler(Looper.getMainLooper()))
    }

    private fun startPublishing(session: WifiAwareSession) {
        // Peers turn the device id bytes in the service-specific info back into a Node id. Ranging
        // is requested only on the publish side.
        val config =
            PublishConfig
                .Builder()
                .setServiceName(SERVICE_NAME)
                .setServiceSpecificInfo(deviceId?.toByteArray() ?: byteArrayOf())
                .setRangingEnabled(true)
                .build()

        val discoveryCallback =
            object : DiscoverySessionCallback() {
                override fun onPublishStarted(session: PublishDiscoverySession) {
                    MeshLogger.i("WiFi Aware publish started")
                    publishDiscoverySession = session
                    setState(ConnectionState.CONNECTED)
                }

                override fun onServiceDiscovered(
                    peerHandle: PeerHandle,
                    serviceSpecificInfo: ByteArray?,
                    matchFilter: MutableList<ByteArray>?,
                ) {
                    // String(it) uses the default charset, the same one toByteArray used on the
                    // sending side. Every peer that sends no info gets the id unknown, so several
                    // such peers share one id and a targeted send reaches whichever entry find
                    // meets first.
                    val peerId = serviceSpecificInfo?.let { String(it) } ?: "unknown"
                    MeshLogger.i("Service discovered: $peerId")

                    val node =
                        Node(
                            id = peerId,
                            address = peerId,
                            lastSeen = System.currentTimeMillis(),
                        )
                    discoveredPeers[peerHandle] = node
                }

                override fun onMessageReceived(
                    peerHandle: PeerHandle,
                    message: ByteArray,
                ) {
                    MeshLogger.d("Received message from peer: ${message.size} bytes")
                    // Bytes that PacketSerializer cannot decode give null and are dropped here
                    // without a log entry; the sender's handle is not passed on to the listener.
                    deserializePacket(message)?.let { packet ->
                        packetListener?.invoke(packet)
                    }
                }
            }

        // publish returns at once; publishDiscoverySession is set only when onPublishStarted
        // fires.
        session.publish(config, discoveryCallback, null)
    }

    /**
     * Uses the same service name as startPublishing, so two devices running this code match each
     * other in both directions.
     */
    private fun startSubscribing(session: WifiAwareSession) {
        val config =
            SubscribeConfig
                .Builder()
                .setServiceName(SERVICE_NAME)
                .setServiceSpecificInfo(deviceId?.toByteArray() ?: byteArrayOf())
                .build()

        val discoveryCallback =
            object : DiscoverySessionCallback() {
                override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
                    MeshLogger.i("WiFi Aware subscribe started")
                    subscribeDiscoverySession = session
                    setState(ConnectionState.CONNECTED)
                }

                override fun onServiceDiscovered(
                    peerHandle: PeerHandle,
                    serviceSpecificInfo: ByteArray?,
                    matchFilter: MutableList<ByteArray>?,
                ) {
                    val peerId = serviceSpecificInfo?.let { String(it) } ?: "unknown"
                    MeshLogger.i("Peer discovered: $peerId")

                    val node =
                        Node(
                            id = peerId,
                            address = peerId,
                            lastSeen = System.currentTimeMillis(),
                        )
                    discoveredPeers[peerHandle] = node
                }

                override fun onMessageReceived(
                    peerHandle: PeerHandle,
                    message: ByteArray,
                ) {
                    MeshLogger.d("Received message from peer: ${message.size} bytes")
                    deserializePacket(message)?.let { packet ->
                        packetListener?.invoke(packet)
                    }
                }
            }

        // As with publish, subscribeDiscoverySession is set only when onSubscribeStarted fires.
        session.subscribe(config, discoveryCallback, null)
    }

    override fun stop() {
        MeshLogger.i("WiFiAwareTransport stopping...")

        // The discovery sessions are closed before the attach session that created them. The
        // session fields keep their closed objects until the callbacks of a later start replace
        // them, while state becomes DISCONNECTED, so send refuses in the meantime.
        activeNetworks.clear()
        publishDiscoverySession?.close()
        subscribeDiscoverySession?.close()
        wifiAwareSession?.close()
        serverSocket?.close()

        serverSocket = null
        discoveredPeers.clear()
        setState(ConnectionState.DISCONNECTED)

        MeshLogger.i("WiFiAwareTransport stopped")
    }

    override fun send(
        packet: Packet,
        nodeId: String?,
    ) {
        // CONNECTED means at least one session has started; after stop the closed sessions are
        // still held, so state is checked first.
        if (state != ConnectionState.CONNECTED) {
            MeshLogger.w("Cannot send packet: not connected")
            return
        }

        val publishSession = publishDiscoverySession
        val subscribeSession = subscribeDiscoverySession

        if (publishSession == null && subscribeSession == null) {
            MeshLogger.w("No active discovery sessions")
            return
        }

        val data = serializePacket(packet)

        if (nodeId != null) {
            // Send to specific peer
            val peerHandle = discoveredPeers.entries.find { it.value.id == nodeId }?.key
            if (peerHandle != null) {
                try {
                    // Try subscribe session first, then publish session: only a subscribe session
                    // discovers services, and a handle is valid on the session that reported it
                    if (subscribeSession != null) {
                        subscribeSession.sendMessage(peerHandle, MESSAGE_ID, data)
                    } else if (publishSession != null) {
                        publishSession.sendMessage(peerHandle, MESSAGE_ID, data)
                    }
                    MeshLogger.d("Sent packet to $nodeId")
                } catch (e: Exception) {
                    MeshLogger.e("Failed to send to $nodeId", e)
                }
            } else {
                MeshLogger.w("Peer $nodeId not found in discovered peers")
            }
        } else {
            // Broadcast to all discovered peers
            MeshLogger.d("Broadcasting packet to ${discoveredPeers.size} peers")
            // Each peer may get the packet twice, once through each open session; for example,
            // three peers with both sessions open mean up to six sendMessage calls. An exception
            // from the publish send skips that peer's subscribe send but not the remaining peers.
            discoveredPeers.keys.forEach { peerHandle ->
                try {
                    publishSession?.sendMessage(peerHandle, MESSAGE_ID, data)
                    subscribeSession?.sendMessage(peerHandle, MESSAGE_ID, data)
                } catch (e: Exception) {
                    MeshLogger.e("Failed to send to peer", e)
                }
            }
        }
    }

    /**
     * Requests a WiFi Aware network to one peer and reports it through onNetworkAvailable. Like
     * send, it prefers the subscribe session. Below API 29 it returns without doing anything,
     * because the specifier is built only from Q onward.
     */
    private fun createDataPath(
        peerHandle: PeerHandle,
        onNetworkAvailable: (Network) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val session: DiscoverySession = subscribeDiscoverySession ?: publishDiscoverySession ?: return

        // Android 10 (Q) introduced WifiAwareNetworkSpecifier
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Secured with the fixed PASSPHRASE, so both ends must build their specifier from the
            // same constant.
            val networkSpecifier =
                WifiAwareNetworkSpecifier
                    .Builder(session, peerHandle)
                    .setPskPassphrase(PASSPHRASE)
                    .build()

            val networkRequest =
                NetworkRequest
                    .Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    .setNetworkSpecifier(networkSpecifier)
                    .build()

            // onLost removes the entry by peerHandle, not by the lost Network, so a later
            // onAvailable for the same peer simply overwrites the slot.
            connectivityManager.requestNetwork(
                networkRequest,
                object : android.net.ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        MeshLogger.i("WiFi Aware data path established")
                        activeNetworks[peerHandle] = network
                        onNetworkAvailable(network)
                    }

                    override fun onLost(network: Network) {
                        MeshLogger.i("WiFi Aware data path lost")
                        activeNetworks.remove(peerHandle)
                    }
                },
            )
        }
    }

    /**
     * Returns a copy, so later discoveries do not change a list the caller already holds.
     */
    override fun getDiscoveredNodes(): List<Node> = discoveredPeers.values.toList()

    /**
     * Only one listener is kept; a later call replaces the earlier one, and the receive callbacks
     * read whichever is set when a message arrives.
     */
    override fun setPacketListener(listener: (Packet) -> Unit) {
        packetListener = listener
    }

    override fun setStateListener(listener: (ConnectionState) -> Unit) {
        stateListener = listener
    }

    /**
     * Both directions go through PacketSerializer, so sender and receiver share one wire format;
     * the nullable variant below lets the receive callbacks skip messages they cannot decode.
     */
    private fun serializePacket(packet: Packet): ByteArray = PacketSerializer.serialize(packet)

    private fun deserializePacket(data: ByteArray): Packet? = PacketSerializer.deserializeNullable(data)
}
