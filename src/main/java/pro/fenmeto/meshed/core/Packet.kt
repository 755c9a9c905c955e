/*
 * Defines the mesh packet record with TTL-based expiry and broadcast detection. It overrides
 * equality so that the payload array is compared by content rather than by reference. decrementTtl
 * returns a new copy and leaves the original unchanged.
 */
package pro.fenmeto.meshed.core

import java.util.UUID

/**
 * A unit of data to be transmitted over MeshNet.
 * 
 * Packets can be unicast (destination = specific node) or broadcast (destination = "broadcast").
 * 
 * @property id Unique identifier
 * @property source Node ID of the originator
 * @property destination Node ID of the recipient or "broadcast"
 * @property payload The actual data being transmitted
 * @property ttl Time-to-live in hops; decremented at each relay
 * @property type Packet type for protocol control
 * @property timestamp When the packet was created (millis since epoch)
 */
data class Packet(
    val id: String? = UUID.randomUUID().toString(),
    val source: String?,
    val destination: String?,
    val payload: ByteArray,
    val ttl: Int = 5,
    val type: PacketType = PacketType.DATA,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Returns true if this packet has expired (TTL <= 0).
     */
    val isExpired: Boolean get() = ttl <= 0
    
    /**
     * Returns true if this is a broadcast packet.
     */
    val isBroadcast: Boolean get() = destination == "broadcast"
    
    /**
     * Creates a copy with decremented TTL for relaying.
     */
    fun decrementTtl(): Packet = copy(ttl = ttl - 1)
    
    // Compares all fields, payload by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Packet
        if (id != other.id) return false
        if (source != other.source) return false
        if (destination != other.destination) return false
        // Arrays use identity equality by default, so a content comparison is needed for two
        // packets with equal bytes to match.
        if (!payload.contentEquals(other.payload)) return false
        // TTL and timestamp take part in equality, so a relayed copy from decrementTtl with ttl 4
        // never equals its ttl 5 original.
        if (ttl != other.ttl) return false
        if (type != other.type) return false
        if (timestamp != other.timestamp) return false
        return true
    }
    
    override fun hashCode(): Int {
        // A null id hashes as 0, and each field is folded in with the factor 31. The payload uses
        // contentHashCode to stay consistent with equals.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (destination?.hashCode() ?: 0)
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + ttl
        result = 31 * result + type.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
