package pro.fenmeto.meshed.routing.sprayandwait

import pro.fenmeto.meshed.core.Packet

/**
 * Stored packet with copy count and metadata
 */
data class StoredPacket(
    val packet: Packet,
    val copies: Int,
    val timestamp: Long,
)
