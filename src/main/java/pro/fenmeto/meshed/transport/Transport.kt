package pro.fenmeto.meshed.transport

import pro.fenmeto.meshed.core.ConnectionState
import pro.fenmeto.meshed.core.Node
import pro.fenmeto.meshed.core.Packet

/**
 * Interface for mesh network transport layers.
 */
interface Transport {

    /**
     * Current connection state of the transport.
     */
    val state: ConnectionState

    /**
     * Transport type identifier (e.g., "BLE").
     */
    val transportType: String?

    /**
     * Whether this transport has internet capability.
     */
    val isInternetCapable: Boolean

    /**
     * Start the transport.
     */
    fun start()

    /**
     * Stop the transport.
     */
    fun stop()

    /**
     * Send a packet to a specific node or broadcast.
     *
     * @param packet The packet to send
     * @param nodeId Target node ID, or null/broadcast for all
     */
    fun send(packet: Packet, nodeId: String?)

    /**
     * Get list of discovered nodes.
     */
    fun getDiscoveredNodes(): List<Node>

    /**
     * Set listener for received packets.
     */
    fun setPacketListener(listener: (Packet) -> Unit)

    /**
     * Set listener for connection state changes.
     */
    fun setStateListener(listener: (ConnectionState) -> Unit)
}
