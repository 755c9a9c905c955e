/*
 * Keeps an in-memory buffer of packets with their remaining copy counts, plus a separate record of
 * delivered packet IDs, both keyed by packet ID in concurrent maps. Callers store a packet with an
 * initial count, read it back or change the count with updateCopies, and finally either mark it
 * delivered, which drops it from the buffer and records the time, or remove it outright. Expiry is
 * lazy: cleanup runs when the buffer is full and before the packet-list reads, and isDelivered
 * drops a stale record when it looks it up. A stored packet expires one TTL after it was stored,
 * and a delivery record lives for twice the TTL.
 */
package pro.fenmeto.meshed.routing.sprayandwait

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Stores and manages packets for Spray and Wait routing.
 *
 * Responsibilities:
 * - Store packets with copy counts
 * - Track delivered packets to avoid duplicates
 * - Clean up expired packets
 * - Limit storage to prevent memory overflow
 *
 * Storage model:
 * - packetId -> StoredPacket (packet + copies + timestamp)
 * - Delivered tracking to prevent redundant forwarding
 * - Oldest-first eviction when buffer is full
 *
 * Backed by concurrent maps.
 */
class PacketStore(
    private val maxStoreSize: Int = DEFAULT_MAX_STORE_SIZE,
    private val packetTtlMs: Long = DEFAULT_PACKET_TTL_MS
) {

    /**
     * With the defaults, 60 * 60 * 1000 gives a packet lifetime of 3,600,000 ms, so delivery
     * records last 7,200,000 ms.
     */
    companion object {
        /** Maximum packets to store */
        const val DEFAULT_MAX_STORE_SIZE = 1000
        /** Packet TTL: 1 hour */
        const val DEFAULT_PACKET_TTL_MS = 60 * 60 * 1000L // 1 hour
    }

    // packetId -> StoredPacket
    private val packetStore = ConcurrentHashMap<String, StoredPacket>()

    // packetId -> delivery timestamp (for cleanup)
    private val deliveredPackets = ConcurrentHashMap<String, Long>()

    /**
     * Store a packet with initial copies.
     *
     * @param packet Packet to store
     * @param copies Initial copy count
     * @return true if stored successfully, false if the packet has no ID
     */
    fun storePacket(packet: Packet, copies: Int): Boolean {
        // Check if store is full
        if (packetStore.size >= maxStoreSize) {
            // Try to make space
            cleanup()

            // If still full, evict oldest
            if (packetStore.size >= maxStoreSize) {
                // Only one entry is evicted per call, which keeps the buffer at maxStoreSize when
                // one packet is added at a time; this also happens when the ID being stored is
                // already present and would only be replaced.
                evictOldest()
            }
        }

        // A packet with a null id is rejected only after the space check, so cleanup or eviction
        // may already have run. Storing an existing ID replaces its entry, resetting both the copy
        // count and the timestamp.
        packet.id?.let { packetId ->
            packetStore[packetId] = StoredPacket(
                packet = packet,
                copies = copies,
                timestamp = System.currentTimeMillis()
            )

            MeshLogger.d("SprayAndWait: Stored packet $packetId with $copies copies")
            return true
        }
        return false
    }

    /**
     * Get a stored packet.
     *
     * @param packetId Packet ID
     * @return StoredPacket or null if not found
     */
    fun getPacket(packetId: String?): StoredPacket? {
        // An entry past its TTL is still returned here, because only cleanup removes expired
        // packets.
        if (packetId == null) return null
        return packetStore[packetId]
    }

    /**
     * Update copies remaining for a packet.
     *
     * @param packetId Packet ID
     * @param copies New copy count
     * @return true if updated, false if packet not found
     */
    fun updateCopies(packetId: String?, copies: Int): Boolean {
        if (packetId == null) return false

        val stored = packetStore[packetId] ?: return false
        // The data class copy keeps the original timestamp, so changing the count never extends
        // the packet's lifetime.
        packetStore[packetId] = stored.copy(copies = copies)
        return true
    }

    /**
     * Mark a packet as delivered and remove it from storage.
     *
     * @param packetId Packet ID
     */
    fun markDelivered(packetId: String?) {
        if (packetId == null) return

        // The record is written even if the packet was never stored here, and it is written before
        // the removal.
        deliveredPackets[packetId] = System.currentTimeMillis()
        packetStore.remove(packetId)

        MeshLogger.d("SprayAndWait: Marked packet $packetId as delivered")
    }

    /**
     * Check if a packet has been delivered.
     *
     * @param packetId Packet ID
     * @return true if packet was already delivered, false otherwise
     */
    fun isDelivered(packetId: String?): Boolean {
        // ConcurrentHashMap rejects null keys
        if (packetId == null) return false
        // A record older than twice the TTL counts as not delivered and is removed. For example,
        // with the default TTL a record written 7,200,001 ms ago returns false, while one written
        // 7,200,000 ms ago returns true.
        return deliveredPackets[packetId]?.let { deliveredTime ->
            // Check if delivery record hasn't expired
            if (System.currentTimeMillis() - deliveredTime > packetTtlMs * 2) {
                deliveredPackets.remove(packetId)
                false
            } else {
                true
            }
        } ?: false
    }

    /**
     * Remove a packet from storage.
     *
     * @param packetId Packet ID
     * @return Removed packet or null if not found
     */
    fun removePacket(packetId: String?): StoredPacket? {
        // ConcurrentHashMap rejects null keys
        if (packetId == null) return null
        // Unlike markDelivered, this leaves no delivery record, so isDelivered stays false for the
        // ID.
        return packetStore.remove(packetId)
    }

    /**
     * Get all stored packets.
     *
     * @return List of all stored packets
     */
    fun getAllPackets(): List<StoredPacket> {
        // The count of removed packets that cleanup returns is ignored here.
        cleanup()  // Remove expired before returning
        return packetStore.values.toList()
    }

    /**
     * Get packets for a specific destination.
     *
     * @param destination Destination peer ID
     * @return List of packets addressed to that destination
     */
    fun getPacketsForDestination(destination: String?): List<StoredPacket> {
        cleanup()
        // Compares with ==, so a null argument matches the packets whose destination is null.
        return packetStore.values.filter { it.packet.destination == destination }
    }

    /**
     * Get the number of stored packets.
     *
     * @return Current store size
     */
    fun getStoreSize(): Int = packetStore.size

    /**
     * Get the number of delivered packet records.
     *
     * @return Number of delivered packets tracked
     */
    fun getDeliveredCount(): Int = deliveredPackets.size

    /**
     * Clean up expired packets and delivery records.
     *
     * @return Number of packets removed
     */
    fun cleanup(): Int {
        val now = System.currentTimeMillis()
        var removed = 0

        // Remove expired packets
        packetStore.entries.removeIf { (packetId, stored) ->
            val expired = now - stored.timestamp > packetTtlMs
            // The comparison is strict, so a packet whose age exactly equals the TTL survives this
            // pass.
            if (expired) {
                MeshLogger.d("SprayAndWait: Removed expired packet $packetId")
                removed++
            }
            expired
        }

        // Remove expired delivery records
        deliveredPackets.entries.removeIf { (packetId, deliveryTime) ->
            val expired = now - deliveryTime > packetTtlMs * 2
            if (expired) {
                MeshLogger.d("SprayAndWait: Removed expired delivery record $packetId")
            }
            expired
        }

        // Only expired packets are counted; removed delivery records are logged but not included.
        return removed
    }

    /**
     * Evict the oldest packet to make space.
     *
     * @return Evicted packet or null if store was empty
     */
    fun evictOldest(): StoredPacket? {
        // A linear scan over every entry; when timestamps tie, the first entry in the map's
        // iteration order is chosen.
        val oldest = packetStore.entries.minByOrNull { it.value.timestamp }
        return if (oldest != null) {
            packetStore.remove(oldest.key)
            MeshLogger.w("SprayAndWait: Evicted oldest packet ${oldest.key} (buffer full)")
            oldest.value
        } else {
            null
        }
    }

    /**
     * Clear all stored packets and delivery records.
     */
    fun clear() {
        packetStore.clear()
        deliveredPackets.clear()
    }

    /**
     * Get statistics about stored packets.
     *
     * @return PacketStoreStatistics with current state
     */
    fun getStatistics(): PacketStoreStatistics {
        val now = System.currentTimeMillis()

        // Each field reads the live maps separately, so concurrent writes can leave the figures
        // slightly inconsistent with each other.
        return PacketStoreStatistics(
            storedPackets = packetStore.size,
            deliveredPackets = deliveredPackets.size,
            totalCopies = packetStore.values.sumOf { it.copies },
            averageAgeMs = if (packetStore.isNotEmpty()) {
                // toLong truncates the mean, so ages of 100 and 201 ms give 150 rather than 150.5.
                packetStore.values.map { now - it.timestamp }.average().toLong()
            } else 0,
            oldestAgeMs = packetStore.values.maxOfOrNull { now - it.timestamp } ?: 0
        )
    }

    /**
     * Get all packet IDs in storage.
     *
     * @return Set of packet IDs
     */
    fun getPacketIds(): Set<String> {
        // Copies the keys into a new set, so later changes to the store do not show up in the
        // result.
        return packetStore.keys.toSet()
    }

    /**
     * Get delivered packet IDs.
     *
     * @return Set of delivered packet IDs
     */
    fun getDeliveredIds(): Set<String> {
        return deliveredPackets.keys.toSet()
    }
}
