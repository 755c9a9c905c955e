package pro.fenmeto.meshed.routing

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.utils.PacketSerializer

/**
 * Plays the radio between test nodes, which no machine here has: a node hears only the nodes it is
 * linked to, packets cross as the bytes of PacketSerializer, each node hears them in order on its
 * own thread, and a node's discovered nodes are its links.
 */
class RoutingTestMedium {
    private val links = ConcurrentHashMap<String, MutableSet<String>>()
    private val radios = ConcurrentHashMap<String, Radio>()

    /** A packet a node put on the air, addressed to one neighbor or (to = null) to all. */
    data class Air(val from: String, val to: String?, val packet: Packet)

    val sent = CopyOnWriteArrayList<Air>()

    fun line(vararg ids: String) = ids.toList().zipWithNext().forEach { (a, b) -> link(a, b) }

    fun link(a: String, b: String) {
        links.getOrPut(a) { ConcurrentHashMap.newKeySet() }.add(b)
        links.getOrPut(b) { ConcurrentHashMap.newKeySet() }.add(a)
    }

    fun unlink(a: String, b: String) {
        links[a]?.remove(b)
        links[b]?.remove(a)
    }

    fun radio(id: String): Transport = Radio(id).also { radios[id] = it }

    /** Hands [packet] to node [to] as if a neighbor had sent it. */
    fun deliver(to: String, packet: Packet) = radios.getValue(to).hear(PacketSerializer.serialize(packet))

    inner class Radio(private val id: String) : Transport {
        override var state = ConnectionState.DISCONNECTED
        override val transportType: String = "test"
        override val isInternetCapable = false
        private var packetListener: (Packet) -> Unit = {}
        private var stateListener: (ConnectionState) -> Unit = {}
        private val air = Executors.newSingleThreadExecutor()

        override fun start() {
            state = ConnectionState.CONNECTED
            stateListener(state)
        }

        override fun stop() {
            state = ConnectionState.DISCONNECTED
            stateListener(state)
        }

        override fun send(packet: Packet, nodeId: String?) {
            if (state != ConnectionState.CONNECTED) return
            sent += Air(id, nodeId, packet)
            val bytes = PacketSerializer.serialize(packet)
            links[id].orEmpty().filter { nodeId == null || it == nodeId }.forEach { radios[it]?.hear(bytes) }
        }

        fun hear(bytes: ByteArray) {
            if (state == ConnectionState.CONNECTED) air.execute { packetListener(PacketSerializer.deserialize(bytes).getOrThrow()) }
        }

        override fun getDiscoveredNodes(): List<Node> = links[id].orEmpty().map { Node(it, it) }

        override fun setPacketListener(listener: (Packet) -> Unit) {
            packetListener = listener
        }

        override fun setStateListener(listener: (ConnectionState) -> Unit) {
            stateListener = listener
        }
    }
}
