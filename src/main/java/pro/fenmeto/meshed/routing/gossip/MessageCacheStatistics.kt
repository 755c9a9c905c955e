package pro.fenmeto.meshed.routing.gossip

/**
 * Statistics on message cache.
 *
 * @property cachedMessages Number of cached messages
 * @property seenMessages Number of messages in seen set
 * @property totalGossipCount Total gossip transmissions across all messages
 * @property oldestMessageAgeMs Age of oldest message in ms
 * @property newestMessageAgeMs Age of newest message in ms
 */
data class MessageCacheStatistics(
    val cachedMessages: Int,
    val seenMessages: Int,
    val totalGossipCount: Int,
    val oldestMessageAgeMs: Long,
    val newestMessageAgeMs: Long
)
