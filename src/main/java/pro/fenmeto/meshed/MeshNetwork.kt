/*
 * Runs a mesh node that sends and receives byte messages over an injected Transport, optionally
 * encrypting with SecurityManager and routing incoming traffic through Router. Outgoing data is
 * wrapped in a Packet, encrypted at the NETWORK key level when enabled, and handed to the
 * transport. Incoming packets arrive through the transport's listener, are decrypted, and are then
 * delivered to the messages flow, forwarded with a lowered TTL, or dropped. Connection state and
 * the discovered-node list are exposed as StateFlows. Instances come from Koin via create, and
 * close must be called to stop the transport and cancel all background coroutines.
 */
package pro.fenmeto.meshed

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.parameter.parametersOf
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.di.meshModule
import pro.fenmeto.meshed.di.protocolModule
import pro.fenmeto.meshed.di.securityModule
import pro.fenmeto.meshed.di.transportModule
import pro.fenmeto.meshed.protocol.TransportAdapter
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterControlMessage
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.aodv.AodvRouter
import pro.fenmeto.meshed.routing.gossip.GossipRouter
import pro.fenmeto.meshed.security.KeyLevel
import pro.fenmeto.meshed.security.SecurityManager
import pro.fenmeto.meshed.security.toByteArray
import pro.fenmeto.meshed.security.toEncryptedPacket
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Single entry point for Meshed.
 *
 * Usage:
 * ```kotlin
 * val mesh = MeshNetwork.create(context, config)
 * mesh.start()
 * mesh.messages.collect { message -> ... }
 * ```
 */
class MeshNetwork internal constructor(
    private val context: Context,
    private val config: MeshConfig,
    private val router: Router,
    private val transport: Transport,
    private val securityManager: SecurityManager,
) : AutoCloseable, KoinComponent {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other emitters. Default dispatcher
     * keeps flow emission off the transport's callback thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * There is no replay, so messages emitted while nobody collects are lost. The 64 extra slots
     * let bursts queue before emit suspends on slow collectors.
     */
    private val _messages = MutableSharedFlow<ReceivedMessage>(extraBufferCapacity = 64)

    /** Incoming messages (after decryption if enabled) */
    val messages: SharedFlow<ReceivedMessage> = _messages.asSharedFlow()

    /**
     * Starts DISCONNECTED until the transport reports otherwise. StateFlow skips repeated equal
     * states.
     */
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Only filled by updateDiscoveredNodes, so it holds the node list as last read while running.
     */
    private val _discoveredNodes = MutableStateFlow<List<Node>>(emptyList())
    val discoveredNodes: StateFlow<List<Node>> = _discoveredNodes.asStateFlow()
    private var discoveryJob: Job? = null

    /** Sends waiting for the router to discover a route, by destination. */
    private val pendingSends = ConcurrentHashMap<String, List<Packet>>()

    /** The packet this thread is routing, as it arrived (still encrypted if it was). */
    private val arriving = ThreadLocal<Packet>()

    init {
        // Listeners are registered in init so no packet or state change can arrive before handlers
        // exist.
        transport.setPacketListener { packet -> handleIncomingPacket(packet) }
        transport.setStateListener { newState -> _state.value = newState }
        // Attach the transport to the injected transport adapter
        val transportAdapter = get<TransportAdapter> { parametersOf(config.deviceId) }
        // The adapter resolved from Koin is bound to this same transport instance.
        transportAdapter.setTransport(transport)
        // The router hands out its control traffic here, and the sends that waited for a route
        // go out once it is discovered (or are dropped when discovery fails).
        router.setEventListener(object : RouterEventListener {
            override fun onControlPacketSent(packet: Packet) {
                // A data packet handed on later (spray-and-wait's hand-over) is the decrypted form: it goes out encrypted again
                if (packet.type != PacketType.DATA || !config.encryptionEnabled) return sendControl(packet)
                securityManager.encryptPacket(packet, KeyLevel.NETWORK).fold(
                    onSuccess = { sendControl(packet.copy(payload = it.toByteArray(), type = PacketType.ENCRYPTED)) },
                    onFailure = { MeshLogger.e("MeshNetwork: Encryption failed: $it") },
                )
            }

            override fun onControlMessage(message: RouterControlMessage) = sendControl(
                when (message) {
                    is RouterControlMessage.RouteRequest -> Packet(source = config.deviceId, destination = "broadcast", payload = message.data, ttl = 1, type = PacketType.ROUTE_REQUEST)
                    is RouterControlMessage.RouteReply -> Packet(source = config.deviceId, destination = message.destination, payload = message.data, ttl = 1, type = PacketType.ROUTE_REPLY)
                    is RouterControlMessage.RouteError -> Packet(source = config.deviceId, destination = "broadcast", payload = message.data, ttl = 1, type = PacketType.ROUTE_ERROR)
                },
            )

            override fun onRouteDiscovered(destination: String?, nextHop: String?, hopCount: Int) {
                destination?.let { pendingSends.remove(it) }?.forEach { transport.send(it, nextHop) }
            }

            override fun onRouteFailed(destination: String?, reason: String?) {
                destination?.let { pendingSends.remove(it) }
            }
        })
        // Gossip sends its copies of the arriving packet, as it arrived, to the neighbors it picks
        (router as? GossipRouter)?.onGossipRequired = { packet, targets -> targets.forEach { transport.send((arriving.get() ?: packet).decrementTtl(), it) } }
    }

    val deviceId: String?
        get() = config.deviceId

    // ========== Lifecycle ==========

    /**
     * Start the mesh network.
     */
    fun start() {
        transport.start()
        // The router's periodic traffic (OGMs, HELLO/TC, discovery retries) goes out from here on
        router.start(::sendControl)
        // The list is read asynchronously, so it may not be populated yet when start returns, and
        // again every second until stop, as the transport records nodes when it finds them.
        discoveryJob = scope.launch {
            while (isActive) {
                updateDiscoveredNodes()
                delay(1_000)
            }
        }
    }

    /**
     * Stop the mesh network.
     */
    fun stop() {
        discoveryJob?.cancel()
        router.stop()
        transport.stop()
    }

    /**
     * Order matters: the transport stops first, so its last state is set, then the scope is
     * cancelled, after which pending emits and launches no longer run.
     */
    override fun close() {
        stop()
        scope.cancel()
    }

    // ========== Messaging ==========

    /**
     * Send message (with encryption if enabled).
     *
     * @param message Message data
     * @param destination Destination node ID (null for broadcast)
     */
    fun sendMessage(
        message: ByteArray,
        destination: String? = null,
    ) {
        // A null destination becomes the literal "broadcast" in the packet header, while
        // transport.send still receives null.
        var packet =
            Packet(
                source = config.deviceId,
                destination = destination ?: "broadcast",
                payload = message,
                ttl = config.maxHops,
            )

        // Encrypt if enabled
        if (config.encryptionEnabled) {
            // On success the packet is rebuilt with the serialized encrypted form as its payload
            // and type ENCRYPTED. On failure the error is logged and the method returns without
            // sending anything.
            securityManager.encryptPacket(packet, KeyLevel.NETWORK).fold(
                onSuccess = { encrypted ->
                    packet =
                        Packet(
                            source = packet.source,
                            destination = packet.destination,
                            payload = encrypted.toByteArray(),
                            ttl = packet.ttl,
                            type = PacketType.ENCRYPTED,
                        )
                },
                onFailure = { error ->
                    MeshLogger.e("MeshNetwork: Encryption failed: $error")
                    return
                },
            )
        }

        // Send via transport, to the router's next hop when it knows one, else to every neighbor
        // for the routers to carry on. With no route, AODV first discovers one and the send waits
        // for it.
        val nextHop = router.getRoutingTable().getRoute(destination)?.nextHop
        if (router is AodvRouter && destination != null && nextHop == null) {
            pendingSends.merge(destination, listOf(packet)) { waiting, added -> waiting + added }
            return router.initiateRouteDiscovery(destination)
        }
        transport.send(packet, nextHop)
    }

    /**
     * Get discovered nodes from transport layer.
     */
    fun transportDiscoveredNodes(): List<Node> = transport.getDiscoveredNodes()

    // ========== Private ==========

    /** Sends a router's control packet to its destination, or to every neighbor when broadcast. */
    private fun sendControl(packet: Packet) = transport.send(packet, packet.destination.takeUnless { packet.isBroadcast })

    private fun handleIncomingPacket(packet: Packet) {
        // Decrypt if needed
        val decryptedPacket =
            if (packet.type == PacketType.ENCRYPTED && config.encryptionEnabled) {
                // Decryption runs only when the packet is marked ENCRYPTED and encryption is
                // enabled locally. An ENCRYPTED packet seen with encryption disabled is routed
                // with its ciphertext untouched.
                val encrypted = runCatching { packet.payload.toEncryptedPacket() }.getOrElse { return }
                // A failed decryption (or an unreadable encrypted form) returns from
                // handleIncomingPacket, so the packet is neither delivered nor forwarded. The
                // decrypted packet keeps the TTL it arrived with.
                securityManager.decryptPacket(encrypted).fold(
                    onSuccess = { it.copy(ttl = packet.ttl) },
                    onFailure = { return },
                )
            } else {
                packet
            }

        // Route packet
        arriving.set(packet)
        when (val decision = router.route(decryptedPacket).also { arriving.remove() }) {
            is RoutingDecision.Deliver -> deliver(decryptedPacket)
            is RoutingDecision.Forward -> {
                // A broadcast is for this node too: the router has marked it seen, so it is
                // delivered here once, and passed on.
                if (decryptedPacket.isBroadcast) deliver(decryptedPacket)
                // Forward to next hop as it arrived (still encrypted if it was), with a lowered TTL
                transport.send(packet.decrementTtl(), decision.nextHop)
            }
            is RoutingDecision.Drop -> {
                // Drop packet
            }
        }
    }

    private fun deliver(packet: Packet) {
        // Deliver to local application
        scope.launch {
            // Emission is launched so the transport listener never waits on a full buffer.
            // Source and packet IDs that fail to parse become null.
            _messages.emit(
                ReceivedMessage(
                    data = packet.payload,
                    sourceId = pro.fenmeto.meshed.core.NodeId.fromStringOrNull(packet.source),
                    packetId = pro.fenmeto.meshed.core.PacketId.fromStringOrNull(packet.id),
                ),
            )
        }
    }

    /**
     * Nested inside start's launch, this adds a second coroutine hop before the snapshot is
     * emitted.
     */
    private fun updateDiscoveredNodes() {
        scope.launch {
            val nodes = transport.getDiscoveredNodes()
            // The router's neighbors follow the discovered nodes: gone ones are removed, the others
            // added or refreshed.
            _discoveredNodes.value.filter { old -> nodes.none { it.id == old.id } }.forEach { router.removeNeighbor(it.id) }
            nodes.forEach { router.updateNeighbor(it.id, 1) }
            _discoveredNodes.emit(nodes)
        }
    }

    // ========== Message Type ==========

    /**
     * Received message from network.
     *
     * @property data Message payload
     * @property sourceId Source node ID
     * @property packetId Unique packet identifier
     */
    data class ReceivedMessage(
        val data: ByteArray,
        val sourceId: pro.fenmeto.meshed.core.NodeId?,
        val packetId: pro.fenmeto.meshed.core.PacketId?,
    ) {
        /**
         * Identity is the packetId alone, so two messages with the same ID compare equal even when
         * their payloads differ. Two messages whose packetId is null are also equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ReceivedMessage) return false
            return packetId == other.packetId
        }

        /**
         * Agrees with equals: a null packetId hashes to 0.
         */
        override fun hashCode(): Int = packetId.hashCode()
    }

    companion object {
        /**
         * Create mesh network instance.
         */
        @JvmStatic
        fun create(
            context: Context,
            config: MeshConfig,
        ): MeshNetwork {
            // Ensure Koin is initialized
            if (
                GlobalContext
                    .getOrNull() == null
            ) {
                // Koin is started only when no global context exists. Otherwise resolution relies
                // on these modules already being loaded in the existing context.
                startKoin {
                    androidContext(context)
                    modules(
                        meshModule,
                        transportModule,
                        protocolModule,
                        securityModule,
                    )
                }
            }

            // Get MeshNetwork instance from Koin with config
            val koin = GlobalContext.get()
            // config is passed as a Koin parameter, so each call resolves a MeshNetwork built with
            // that config.
            return koin.get<MeshNetwork> { parametersOf(config) }
        }
    }
}
