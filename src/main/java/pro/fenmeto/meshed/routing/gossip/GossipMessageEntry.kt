package pro.fenmeto.meshed.routing.gossip

import pro.fenmeto.meshed.core.Packet

/**
 * A gossiped packet with its gossip-specific metadata.
 *
 * @property messageId Message identifier
 * @property packet The packet being gossiped
 * @property timestamp Timestamp in milliseconds
 * @property gossipCount Gossip count for this message
 */
data class GossipMessageEntry(
    val messageId: String?,
    val packet: Packet,
    val timestamp: Long,
    val gossipCount: Int
)
