package pro.fenmeto.meshed.routing

import pro.fenmeto.meshed.core.Packet

/**
 * Listener for routing events.
 */
interface RouterEventListener {
    /**
     * Called when a route is discovered.
     *
     * @param destination Destination node ID
     * @param nextHop Next hop node ID
     * @param hopCount Number of hops to destination
     */
    fun onRouteDiscovered(destination: String?, nextHop: String?, hopCount: Int) {}

    /**
     * Called when a route fails.
     *
     * @param destination Destination node ID
     * @param reason Failure reason
     */
    fun onRouteFailed(destination: String?, reason: String?) {}

    /**
     * Called when a control packet is sent.
     *
     * @param packet Control packet that was sent
     */
    fun onControlPacketSent(packet: Packet) {}

    /**
     * Called when a control packet is received.
     *
     * @param packet Control packet that was received
     */
    fun onControlPacketReceived(packet: Packet) {}

    /**
     * Called when a control message is received.
     *
     * @param message Control message
     */
    fun onControlMessage(message: RouterControlMessage) {}
}
