/*
 * Defines what every router must do: choose a route for a packet, track neighbors with a link
 * metric, expose and clear the routing table, and report events to one listener.
 */
package pro.fenmeto.meshed.routing

import pro.fenmeto.meshed.core.Packet

/**
 * AsyncRouterAdapter calls these same methods from Dispatchers.Default threads, so an
 * implementation used through it may run off the caller's thread.
 */
interface Router {
    /**
     * Determine where to route a packet.
     *
     * @param packet The packet to route
     * @return Routing decision
     */
    fun route(packet: Packet): RoutingDecision

    /**
     * Set event listener for router events.
     *
     * @param listener Listener to receive router events
     */
    fun setEventListener(listener: RouterEventListener)

    /**
     * Update neighbor information.
     *
     * @param nodeId Neighbor node ID
     * @param metric Link cost/distance
     */
    fun updateNeighbor(nodeId: String?, metric: Int)

    /**
     * Remove neighbor.
     *
     * @param nodeId Neighbor node ID
     */
    fun removeNeighbor(nodeId: String?)

    /**
     * Get current routing table.
     *
     * @return Current routing table
     */
    fun getRoutingTable(): RoutingTable

    /**
     * Clear routing table.
     */
    fun clear()

    /**
     * Start the router's periodic traffic (OGMs, HELLO/TC, retries); a router without any keeps
     * this no-op.
     *
     * @param broadcaster Sends a packet the router hands out
     */
    fun start(broadcaster: (Packet) -> Unit) {}

    /**
     * Stop the router's periodic traffic.
     */
    fun stop() {}
}
