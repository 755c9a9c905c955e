/*
 * Decides for each packet whether to deliver, drop or forward it under a spray-and-wait scheme,
 * keeping a copy count for every relayed packet. route checks in a fixed order: expiry, already
 * delivered, addressed to this device, sent by this device, OGM, broadcast, and then stored versus
 * first-seen packets. PacketStore holds the packets and their copy counts. SprayManager works out
 * how a count is split when a copy is handed on. WaitManager tracks neighbors so that a packet can
 * go straight to its destination. A neighbor update feeds WaitManager first and then scans the
 * store for packets addressed to that neighbor.
 */
package pro.fenmeto.meshed.routing.sprayandwait

import java.io.File

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.routing.RouteEntry
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.routing.RouterEventListener
import pro.fenmeto.meshed.routing.RoutingDecision
import pro.fenmeto.meshed.routing.RoutingTable

/**
 * Spray and Wait router implementation
 * Implements epidemic routing with copy-count limits for controlled replication
 */
class SprayAndWaitRouter(
    private val deviceId: String?,
    private val maxCopies: Int = SprayManager.DEFAULT_MAX_COPIES,
    packetTtlMs: Long = 3_600_000L,
    maxStoreSize: Int = 1000,
    neighborExpiryMs: Long = 60_000L,
) : Router {
    /**
     * Store capacity and packet lifetime come straight from the constructor, and the persistence
     * helper receives the same TTL.
     */
    private val packetStore = PacketStore(maxStoreSize, packetTtlMs)
    /**
     * The same maxCopies is used as the starting count when a packet is stored, so a first-seen
     * packet begins with exactly the budget this manager splits.
     */
    private val sprayManager = SprayManager(maxCopies)
    private val waitManager = WaitManager(neighborExpiryMs)
    private val persistence = BundlePersistence(deviceId, packetTtlMs)
    private var eventListener: RouterEventListener? = null

    /**
     * Packets handed over to a met destination go out through the listener's onControlPacketSent.
     */
    override fun setEventListener(listener: RouterEventListener) {
        eventListener = listener
    }

    /**
     * After the expiry check the delivered check comes first, so a repeat of a packet already
     * delivered here is dropped even when it is addressed to us. The destination check comes
     * before the self-source check, so a packet both from and to this device is delivered.
     */
    override fun route(packet: Packet): RoutingDecision {
        // Drop expired packets
        if (packet.isExpired) {
            return RoutingDecision.Drop("TTL expired")
        }

        // Check if already delivered
        if (packetStore.isDelivered(packet.id)) {
            return RoutingDecision.Drop("Already delivered")
        }

        // Check if packet is for us
        if (packet.destination == deviceId) {
            // Marking before returning makes any later copy with the same id hit the first Drop
            // branch.
            packetStore.markDelivered(packet.id)
            return RoutingDecision.Deliver
        }

        // Check if packet is from us (loop prevention)
        if (packet.source == deviceId) {
            // This is reached only for packets not addressed to us, so a packet from this device
            // that comes back through relays is not relayed again.
            return RoutingDecision.Drop("Loop detected: packet from self")
        }

        // Handle OGM packets (always forward in spray-and-wait)
        if (packet.type == PacketType.OGM) {
            // OGM packets skip the store entirely and never use up copies.
            return RoutingDecision.Forward(null)
        }

        // Handle broadcast packets
        if (packet.destination == "broadcast") {
            // A broadcast already stored here has been delivered and sprayed once
            if (packetStore.getPacket(packet.id) != null) return RoutingDecision.Drop("Broadcast already sprayed")
            // For broadcast, spray to all neighbors
            packetStore.storePacket(packet, maxCopies)
            // The first receipt stores the broadcast with the full budget. The stored count is not
            // reduced on this path, and the packet goes to every neighbor.
            return RoutingDecision.Forward(null) // Broadcast to all
        }

        // Check if we already have this packet
        val stored = packetStore.getPacket(packet.id)
        // If the stored count is above 1, for example 8, the split gives 4 and keeps 4, and the
        // stored count drops to 4. Once it reaches 1, the packet moves only when its destination
        // is a direct neighbor.
        if (stored != null) {
            // We already have it - check if we can spray more
            if (sprayManager.isSprayPhase(stored.copies)) {
                // Can still spray
                val sprayResult = sprayManager.createSprayedPacket(stored)
                if (sprayResult != null) {
                    // Only the kept share is written back. The given share travels in the spray
                    // result's copiesToGive, but route returns just the decision, not that result.
                    packetStore.updateCopies(packet.id, sprayResult.copiesToKeep)
                    return RoutingDecision.Forward(null) // Broadcast to neighbors
                }
                return RoutingDecision.Drop("No more copies to spray")
            }

            // In wait phase - only forward to direct neighbors
            val directNeighbor = waitManager.getDirectNeighbor(packet.destination)
            if (directNeighbor != null) {
                // This counts the handoff in WaitManager's statistics, the same as the first-seen
                // path below.
                waitManager.recordDirectDelivery()
                return RoutingDecision.Forward(directNeighbor)
            }

            return RoutingDecision.Drop("Wait phase: no direct route to destination")
        }

        // First time seeing this packet - store it
        packetStore.storePacket(packet, maxCopies)

        // Check if destination is a direct neighbor
        val directNeighbor = waitManager.getDirectNeighbor(packet.destination)
        // A first-seen packet whose destination is already a neighbor goes only to that neighbor,
        // yet it stays stored with the full copy budget.
        if (directNeighbor != null) {
            waitManager.recordDirectDelivery()
            return RoutingDecision.Forward(directNeighbor)
        }

        // Spray phase - forward to all neighbors
        return RoutingDecision.Forward(null)
    }

    override fun updateNeighbor(
        nodeId: String?,
        metric: Int,
    ) {
        // The neighbor is registered before the store is scanned, so it is known to WaitManager by
        // the time pending packets are checked against it.
        waitManager.updateNeighbor(nodeId, metric)

        // Try to forward pending packets to this neighbor
        deliverToNeighbor(nodeId).forEach { eventListener?.onControlPacketSent(it) }
    }

    override fun removeNeighbor(nodeId: String?) {
        waitManager.removeNeighbor(nodeId)
    }

    /**
     * Each known neighbor becomes a one-hop route to itself. Destinations beyond neighbors never
     * appear.
     */
    override fun getRoutingTable(): RoutingTable {
        // Spray-and-Wait doesn't maintain a traditional routing table
        // Return neighbors as directly reachable
        val routes =
            waitManager.getAllNeighbors().map { neighborId ->
                RouteEntry(
                    destination = neighborId,
                    nextHop = neighborId,
                    metric = 1,
                )
            }

        return RoutingTable(routes)
    }

    /**
     * This resets the store, the neighbors and the spray counters. Files written by saveBundles
     * are left untouched.
     */
    override fun clear() {
        packetStore.clear()
        waitManager.clear()
        sprayManager.resetStatistics()
    }

    /**
     * Spray a packet to a specific neighbor
     * Called when neighbor is discovered during spray phase
     */
    fun sprayToNeighbor(
        packetId: String?,
        neighborId: String?,
    ): Packet? {
        // Returns null when the packet is not stored or holds one copy or fewer. Otherwise the
        // stored count becomes the kept share and the returned copy carries the given share; for
        // example, 5 copies gives 2 and keeps 3.
        val stored = packetStore.getPacket(packetId) ?: return null

        val sprayResult = sprayManager.createSprayedPacket(stored)
        if (sprayResult == null) {
            return null
        }

        packetStore.updateCopies(packetId, sprayResult.copiesToKeep)
        return sprayResult.packet
    }

    /**
     * Receive a sprayed packet
     */
    fun receiveSprayedPacket(
        packet: Packet,
        copies: Int,
    ) {
        // A packet addressed to this device is only marked delivered, never stored.
        if (packet.destination == deviceId) {
            // For us!
            packetStore.markDelivered(packet.id)
            return
        }

        // Store for relay
        if (packetStore.getPacket(packet.id) == null) {
            // The received count is recorded only when the id is new, so receiving the packet
            // again does not raise or replace its count.
            packetStore.storePacket(packet, copies)
        }
    }

    /**
     * Get all stored packets
     */
    fun getStoredPackets(): List<Packet> = packetStore.getAllPackets().map { it.packet }

    /**
     * Get copy count for a packet
     */
    fun getPacketCopies(packetId: String?): Int {
        val stored = packetStore.getPacket(packetId)
        // Returns zero when the id is not in the store.
        return stored?.copies ?: 0
    }

    /**
     * Deliver pending packets to neighbor if it's the destination
     */
    private fun deliverToNeighbor(neighborId: String?): List<Packet> {
        val deliverable = mutableListOf<Packet>()

        // Get packets for this neighbor
        val packetsForNeighbor = packetStore.getPacketsForDestination(neighborId)

        for (stored in packetsForNeighbor) {
            // Deliver any packet that still holds at least one copy
            if (stored.copies >= 1) {
                // The packet is marked delivered as soon as it is collected and handed to the
                // listener, so route later drops further copies of it.
                packetStore.markDelivered(stored.packet.id)
                deliverable.add(stored.packet)
                waitManager.recordDirectDelivery()
            }
        }

        return deliverable
    }

    /**
     * Save bundles to file
     */
    fun saveBundles(file: File): Boolean = persistence.saveBundles(file, packetStore)

    /**
     * Load bundles from file
     */
    fun loadBundles(file: File): Boolean = persistence.loadBundles(file, packetStore)

    /**
     * Get bundle count
     */
    fun getBundleCount(): Int = packetStore.getStoreSize()

    /**
     * Get packet store statistics
     */
    fun getPacketStoreStatistics(): PacketStoreStatistics = packetStore.getStatistics()

    /**
     * Get spray statistics
     */
    fun getSprayStatistics(): SprayStatistics = sprayManager.getStatistics()

    /**
     * Get wait manager statistics
     */
    fun getWaitStatistics(): WaitStatistics = waitManager.getStatistics()
}
