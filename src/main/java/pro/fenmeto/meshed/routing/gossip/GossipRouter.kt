/*
 * Routes mesh packets by gossip. It uses a message cache to drop duplicates, a target selector
 * that keeps the neighbor table and picks forwarding targets, and an anti-entropy manager built on
 * the same cache for pull-based recovery. route() drops packets whose TTL has run out, packets
 * from this device and packets already seen. It then caches the packet and either delivers it and
 * gossips it on, forwards it straight to a neighbor, or gossips it. No sending happens here: the
 * onGossipRequired and onPullRequired callbacks hand packets and targets to the transport, so they
 * must be set before any traffic.
 */
package pro.fenmeto.meshed.routing.gossip

import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable

/**
 * Gossip-based epidemic routing implementation.
 *
 * Gossip routing propagates messages through the mesh network by having each node
 * forward messages to a subset of its neighbors (fanout). This creates
 * epidemic-style propagation:
 *
 * - Works without complete network topology knowledge
 * - Anti-entropy mechanisms for recovering missed messages
 *
 * Key features:
 * - Fanout-based selective forwarding (configurable, default 3)
 * - Message deduplication via MessageCache
 * - Anti-entropy synchronization for missed messages
 * - Probabilistic choice between weighted and random target selection
 * - Neighbor quality tracking for weighted selection
 * - TTL check (expired packets are dropped)
 * - Loop prevention (source tracking)
 *
 * @property deviceId This device's unique identifier
 * @property fanout Number of neighbors to gossip to (default: 3)
 * @property gossipProbability Probability of using weighted target selection instead of random (0.0-1.0, default: 0.7)
 * @property maxRounds TTL given to locally originated gossip messages
 */
class GossipRouter(
    private val deviceId: String?,
    private val fanout: Int = DEFAULT_FANOUT,
    private val gossipProbability: Double = DEFAULT_GOSSIP_PROBABILITY,
    private val maxRounds: Int = DEFAULT_MAX_ROUNDS,
    messageExpiryMs: Long = 60_000L,
    neighborExpiryMs: Long = 120_000L,
    pullIntervalMs: Long = 5_000L
) : Router {

    /**
     * Defaults for the constructor parameters; the default fanout is also the number of targets
     * each gossip round asks the selector for.
     */
    companion object {
        const val DEFAULT_FANOUT = 3
        const val DEFAULT_GOSSIP_PROBABILITY = 0.7
        const val DEFAULT_MAX_ROUNDS = 10
    }

    /**
     * This cache is also passed to the anti-entropy manager below, so the dedup path and the pull
     * path work on one store.
     */
    private val messageCache = MessageCache(messageExpiryMs)
    /**
     * The selector is the only neighbor state; routing table output, direct-neighbor lookup and
     * gossip target choice all read from it.
     */
    private val targetSelector = GossipTargetSelector(fanout, neighborExpiryMs)
    private val antiEntropyManager = AntiEntropyManager(messageCache, pullIntervalMs)
    /**
     * Atomic so concurrent gossipMessage calls still get distinct counter values.
     */
    private val messageCounter = AtomicInteger(0)

    /**
     * Callback for when gossip forwarding is needed.
     * Implementation should use transport layer to send packet to targets.
     */
    var onGossipRequired: ((
        packet: Packet,
        targets: List<String>
    ) -> Unit)? = null

    /**
     * Callback for when pull request is needed.
     */
    var onPullRequired: ((
        peerId: String,
        messageIds: List<String>
    ) -> Unit)? = null

    /**
     * The checks run in this order: TTL, self-origin, duplicate, then the packet is cached before
     * any delivery or forwarding, so a copy arriving again later is caught by the duplicate check.
     */
    override fun route(packet: Packet): RoutingDecision {
        // Check TTL
        if (packet.ttl <= 0) {
            // A TTL of zero or less is dropped; route never lowers the TTL itself.
            return RoutingDecision.Drop("TTL expired")
        }

        // Check for source loop (packet from ourselves)
        if (packet.source == deviceId) {
            // When deviceId is null, any packet with a null source matches here and is dropped as
            // a loop.
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // Check if we've seen this message before
        val messageId = messageCache.generateMessageId(packet)
        // The id comes from generateMessageId on the packet, so the same packet arriving over two
        // paths is delivered only once.
        if (messageCache.isSeen(messageId)) {
            return RoutingDecision.Drop("Duplicate message")
        }

        // Cache this message
        messageCache.cacheMessage(messageId, packet)

        // Check if this is for us
        val isForUs = packet.destination == deviceId
        val isBroadcast = packet.isBroadcast

        // A packet for this device or a broadcast is delivered locally and also spread further.
        if (isForUs || isBroadcast) {
            // Deliver to local and also gossip to neighbors
            gossipToNeighbors(packet, packet.source)
            return RoutingDecision.Deliver
        }

        // Not for us - try direct forwarding first
        val directNeighbor = findDirectNeighbor(packet.destination)
        // A neighbor whose id equals the destination gets the packet directly, and no gossip
        // callback fires.
        if (directNeighbor != null) {
            return RoutingDecision.Forward(directNeighbor)
        }

        // No direct connection - gossip to neighbors
        gossipToNeighbors(packet, packet.source)
        // The gossip callback has already sent the copies, so nothing further is to be sent.
        return RoutingDecision.Drop("Gossiped to neighbors")
    }

    override fun updateNeighbor(nodeId: String?, metric: Int) {
        targetSelector.updateNeighbor(nodeId, metric)
    }

    override fun removeNeighbor(nodeId: String?) {
        targetSelector.removeNeighbor(nodeId)
    }

    /**
     * Each known neighbor is reported as a one-hop route, with itself as next hop.
     */
    override fun getRoutingTable(): RoutingTable {
        // Return a simplified routing table based on neighbors
        val entries = targetSelector.getNeighbors().map { neighbor ->
            RouteEntry(
                destination = neighbor.nodeId,
                nextHop = neighbor.nodeId,
                metric = neighbor.metric,
                timestamp = neighbor.timestamp
            )
        }
        return RoutingTable(entries)
    }

    /**
     * Resets all three components together, since the anti-entropy manager shares the message
     * cache.
     */
    override fun clear() {
        messageCache.clear()
        targetSelector.clear()
        antiEntropyManager.clear()
    }

    /**
     * Creates a packet for gossip propagation.
     *
     * @param data Message payload
     * @param destination Destination (defaults to "broadcast")
     * @return Generated message ID
     */
    fun gossipMessage(data: ByteArray, destination: String? = "broadcast"): String {
        // The counter still advances once per call.
        messageCounter.incrementAndGet()

        val packet = Packet(
            source = deviceId,
            destination = destination,
            payload = data,
            ttl = maxRounds // Use maxRounds as TTL to control propagation rounds
        )

        // The id comes from generateMessageId on the packet, the same id peers derive on receipt.
        val messageId = messageCache.generateMessageId(packet)

        // Cached under the packet-derived id, so the message appears in getMessageSummary before it
        // is gossiped.
        messageCache.cacheMessage(messageId, packet)

        // Initiate gossip
        gossipToNeighbors(packet, excluding = null)

        return messageId
    }

    /**
     * Records successful delivery to a neighbor.
     */
    fun recordDeliverySuccess(neighborId: String?) {
        targetSelector.recordDeliverySuccess(neighborId)
    }

    /**
     * Records failed delivery to a neighbor.
     */
    fun recordDeliveryFailure(neighborId: String?) {
        targetSelector.recordDeliveryFailure(neighborId)
    }

    /**
     * Requests missing messages from a peer.
     */
    fun requestPull(peerId: String?, messageIds: List<String>): String {
        val requestId = antiEntropyManager.requestPull(peerId, messageIds)
        // The request is recorded for a null peer as well, but the callback takes a non-null id
        // and fires only when a peer is given.
        if (peerId != null) {
            onPullRequired?.invoke(peerId, messageIds)
        }
        return requestId
    }

    /**
     * Handles an incoming pull request.
     */
    fun handlePullRequest(peerId: String?, requestedIds: List<String>): List<Packet> {
        return antiEntropyManager.handlePullRequest(peerId, requestedIds)
    }

    /**
     * Handles an incoming pull response.
     */
    fun handlePullResponse(peerId: String?, packets: List<Packet>) {
        antiEntropyManager.handlePullResponse(peerId, packets)
    }

    /**
     * Gets message summary for anti-entropy exchange.
     */
    fun getMessageSummary(): List<String> {
        return messageCache.getMessageSummary()
    }

    /**
     * Performs anti-entropy synchronization with a peer.
     */
    fun antiEntropy(peerId: String?, theirSummary: List<String>): AntiEntropyResult {
        // Compares the peer's summary of message ids with the shared cache through the
        // anti-entropy manager.
        return antiEntropyManager.antiEntropy(peerId, theirSummary)
    }

    /**
     * Gets neighbor count.
     */
    fun getNeighborCount(): Int {
        return targetSelector.getNeighborCount()
    }

    /**
     * Gets cache size.
     */
    fun getCacheSize(): Int {
        return messageCache.getCacheSize()
    }

    /**
     * Gets seen message count.
     */
    fun getSeenCount(): Int {
        return messageCache.getSeenCount()
    }

    /**
     * Gets cache statistics.
     */
    fun getMessageCacheStatistics(): MessageCacheStatistics {
        return messageCache.getStatistics()
    }

    /**
     * Gets neighbor statistics.
     */
    fun getNeighborStatistics(): NeighborStatistics {
        return targetSelector.getStatistics()
    }

    /**
     * Gets anti-entropy statistics.
     */
    fun getAntiEntropyStatistics(): AntiEntropyStatistics {
        return antiEntropyManager.getStatistics()
    }

    /**
     * Gossips a packet to neighbors based on fanout, choosing the selection strategy by probability.
     */
    private fun gossipToNeighbors(packet: Packet, excluding: String?) {
        // Decide which target selection strategy to use based on probability
        if (Random.nextDouble() < gossipProbability) {
            // Weighted gossip - prefer reliable neighbors
            val reliableTargets = targetSelector.selectWeightedTargets(excluding, fanout)
            // An empty selection, such as no neighbors left after the exclusion, means no callback
            // and no onward send this round.
            if (reliableTargets.isNotEmpty()) {
                onGossipRequired?.invoke(packet, reliableTargets)
            }
        } else {
            // Normal gossip - send to random neighbors
            val targets = targetSelector.selectRandomTargets(excluding, fanout)
            if (targets.isNotEmpty()) {
                onGossipRequired?.invoke(packet, targets)
            }
        }
    }

    /**
     * Finds a direct neighbor for the destination.
     */
    private fun findDirectNeighbor(destination: String?): String? {
        // A linear scan of the neighbor list; a null destination matches a neighbor whose nodeId
        // is null.
        return targetSelector.getNeighbors()
            .firstOrNull { it.nodeId == destination }
            ?.nodeId
    }

    /**
     * The listener is accepted but not stored, so no router events are raised.
     */
    override fun setEventListener(listener: RouterEventListener) {
        // Event listener not used in this implementation
    }
}
