/*
 * Decides for each incoming packet whether to drop, deliver or flood it, using a seen-packet
 * tracker to stop repeats and loops. route applies its checks in a fixed order: expiry, own
 * source, duplicate, then destination. It records the packet as seen before choosing between
 * delivery and forwarding. Neighbor metrics are stored separately and only feed getRoutingTable;
 * they never influence route decisions.
 */
package pro.fenmeto.meshed.routing.flooding

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable

/**
 * FloodingRouter implements a simple flooding routing algorithm for mesh networks.
 *
 * **Algorithm Overview:**
 * - Deliver packets destined for this node
 * - Forward all other new packets
 * - Drop duplicate packets (prevent loops)
 * - Drop expired packets
 *
 * **Key Features:**
 * - Duplicate detection via seen-packet tracker
 * - Tracks neighbor metrics
 *
 * @property deviceId The unique identifier for this node
 * @property seenPacketTracker Tracks seen packets to prevent loops
 */
class FloodingRouter(
    private val deviceId: String?,
    private val seenPacketTracker: SeenPacketTracker = SeenPacketTracker()
) : Router {

    /**
     * Simple neighbor tracking - keeps track of discovered neighbors.
     */
    private val neighbors = ConcurrentHashMap<String, Int>()

    /**
     * Routes a packet according to the flooding algorithm.
     *
     * **Routing Logic:**
     * 1. If expired: Drop
     * 2. If from self: Drop (loop prevention)
     * 3. If this is a duplicate (already seen): Drop
     * 4. If destination == this device: Deliver locally
     * 5. Otherwise: Forward to all neighbors
     *
     * @param packet The packet to route
     * @return RoutingDecision (Deliver, Forward, or Drop)
     */
    override fun route(packet: Packet): RoutingDecision {
        // Check if packet has expired
        if (packet.isExpired) {
            // Expired packets are rejected before being marked seen, so they never take space in
            // the tracker.
            return RoutingDecision.Drop("TTL expired")
        }

        // Prevent packets from self (loop detection)
        if (packet.source == deviceId) {
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // Check if we've already seen this packet (duplicate prevention)
        if (seenPacketTracker.isSeen(packet.id)) {
            // A copy that comes back over another link is dropped here, which is what stops the
            // flood from looping.
            return RoutingDecision.Drop("Duplicate packet: already seen ${packet.id}")
        }

        // Mark this packet as seen
        seenPacketTracker.markAsSeen(packet.id)

        // Check if packet is for this device
        if (packet.destination == deviceId) {
            // The packet was already marked seen, so later copies of a delivered packet are
            // dropped rather than delivered twice, and a delivered packet is not forwarded on.
            return RoutingDecision.Deliver
        }

        // Forward to all neighbors (flooding)
        return RoutingDecision.Forward(null)
    }

    override fun updateNeighbor(nodeId: String?, metric: Int) {
        if (nodeId == null) return
        // A repeated update for the same node replaces its metric.
        neighbors[nodeId] = metric
    }

    override fun removeNeighbor(nodeId: String?) {
        if (nodeId == null) return
        neighbors.remove(nodeId)
    }

    override fun getRoutingTable(): RoutingTable {
        // Every neighbor becomes a one-hop route to itself with its metric as the cost, so nodes
        // further away never appear in the table.
        val routes = neighbors.map { (nodeId, metric) ->
            RouteEntry(
                destination = nodeId,
                nextHop = nodeId,
                metric = metric
            )
        }
        return RoutingTable(routes)
    }

    /**
     * The listener is discarded, so callers that register one receive no events from this router.
     */
    override fun setEventListener(listener: RouterEventListener) {
        // No event listening in flooding router (simple implementation)
    }

    override fun clear() {
        neighbors.clear()
        // Clearing the tracker forgets seen IDs too, so packets already handled would be accepted
        // again.
        seenPacketTracker.clear()
    }

    /**
     * Returns statistics about seen packets.
     * Useful for debugging and monitoring.
     */
    fun getSeenPacketStats(): SeenPacketStats = seenPacketTracker.getStats()

    /**
     * Returns the number of active neighbors.
     */
    fun getNeighborCount(): Int = neighbors.size

    /**
     * Cleanup expired seen packets.
     *
     * Call this periodically to prevent unlimited growth
     * of the seen-packets cache.
     *
     * @return Number of expired packets removed
     */
    fun cleanupSeenPackets(): Int = seenPacketTracker.cleanup()
}
