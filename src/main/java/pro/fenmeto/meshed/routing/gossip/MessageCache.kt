/*
 * Remembers recently handled gossip packets, so that each message ID is processed once and its
 * packet can be served back by ID. cacheMessage records the ID in the seen map and stores the
 * packet in the cache with the same timestamp, and isSeen answers from the seen map alone. Both
 * maps age out after expiryMs, but only when cleanup runs, which getMessageSummary and
 * getStatistics call first. Once an ID has expired, cacheMessage accepts it as new again.
 * generateMessageId keys a packet by its id, so copies of one packet share a key and two packets
 * with the same source and payload do not.
 */
package pro.fenmeto.meshed.routing.gossip

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.core.Packet

/**
 * Cache for gossip messages with expiration and deduplication.
 *
 * Provides:
 * - Message caching with timestamps
 * - Message ID deduplication using seen sets
 * - Automatic cleanup of expired messages
 * - Message summary generation for gossip exchange
 */
class MessageCache(
    private val expiryMs: Long = DEFAULT_MESSAGE_EXPIRY_MS
) {

    companion object {
        const val DEFAULT_MESSAGE_EXPIRY_MS = 60_000L // 1 minute
    }

    // Cache for storing messages and their metadata
    private val messageCache = ConcurrentHashMap<String, GossipMessageEntry>()

    // Seen message IDs with the time they were first seen, for deduplication
    private val seenMessages = ConcurrentHashMap<String, Long>()

    /**
     * Check if a message has been seen before
     */
    fun isSeen(messageId: String?): Boolean {
        // A null ID counts as unseen here, while cacheMessage rejects it, so a packet with a null
        // ID is never stored.
        if (messageId == null) return false
        return seenMessages.containsKey(messageId)
    }

    /**
     * Cache a new message if it hasn't been seen before
     * @return true if message was newly cached, false if already seen
     */
    fun cacheMessage(messageId: String?, packet: Packet): Boolean {
        if (messageId == null) return false

        // One timestamp serves both the seen entry and the cache entry, so cleanup expires them in
        // the same pass.
        val now = System.currentTimeMillis()

        // Check if message has already been seen, and add it to the seen set if not
        if (seenMessages.putIfAbsent(messageId, now) != null) {
            return false // Already seen, don't process again
        }

        // Add to message cache
        messageCache[messageId] = GossipMessageEntry(
            messageId = messageId,
            packet = packet,
            timestamp = now,
            gossipCount = 0
        )

        return true // Newly cached
    }

    /**
     * Get a cached message by ID
     */
    fun getMessage(messageId: String?): Packet? {
        if (messageId == null) return null
        return messageCache[messageId]?.packet
    }

    /**
     * Get multiple messages by IDs
     */
    fun getMessages(messageIds: List<String>): List<Packet> {
        // Unknown or expired IDs are dropped, so the result keeps the request order but can be
        // shorter than the request.
        return messageIds.mapNotNull { messageCache[it]?.packet }
    }

    /**
     * Get summary of all current messages for gossip exchange
     */
    fun getMessageSummary(): List<String> {
        // Clean up expired messages first
        cleanup()
        // Only IDs are returned here; the packets themselves are fetched by ID through getMessage
        // or getMessages.
        return messageCache.keys.toList()
    }

    /**
     * Generate message ID from packet
     */
    fun generateMessageId(packet: Packet): String {
        // The packet's id, which every copy of it keeps
        return packet.id.toString()
    }

    /**
     * Increment gossip count for a message
     */
    fun incrementGossipCount(messageId: String?) {
        if (messageId == null) return

        // Missing IDs are ignored. The entry is replaced by a copy with the count raised by one,
        // and its timestamp stays the same, so gossiping does not extend its life.
        messageCache[messageId]?.let { entry ->
            messageCache[messageId] = entry.copy(gossipCount = entry.gossipCount + 1)
        }
    }

    /**
     * Clean up expired messages and seen entries
     * @return Number of items removed
     */
    fun cleanup(): Int {
        val now = System.currentTimeMillis()
        // The count covers both maps, so one expired message normally adds 2: its seen entry and
        // its cache entry.
        var removedCount = 0

        // Clean up seen messages
        seenMessages.entries.removeIf { entry ->
            val expired = now - entry.value > expiryMs
            // Expiry is strict: with the default of 60000 ms, an entry exactly that old survives
            // this pass.
            if (expired) removedCount++
            expired
        }

        // Clean up message cache
        messageCache.entries.removeIf { entry ->
            val expired = now - entry.value.timestamp > expiryMs
            if (expired) removedCount++
            expired
        }

        return removedCount
    }

    /**
     * Clear all cached messages and seen entries
     */
    fun clear() {
        messageCache.clear()
        // Clearing the seen map as well means every ID is accepted as new afterwards.
        seenMessages.clear()
    }

    /**
     * Get cache statistics
     */
    fun getStatistics(): MessageCacheStatistics {
        cleanup() // Clean up before reporting

        val now = System.currentTimeMillis()
        val messages = messageCache.values.toList()

        // Ages are now minus each entry's timestamp in milliseconds, and with an empty cache both
        // age fields fall back to 0.
        return MessageCacheStatistics(
            cachedMessages = messageCache.size,
            seenMessages = seenMessages.size,
            totalGossipCount = messages.sumOf { it.gossipCount },
            oldestMessageAgeMs = messages.maxOfOrNull { now - it.timestamp } ?: 0L,
            newestMessageAgeMs = messages.minOfOrNull { now - it.timestamp } ?: 0L
        )
    }

    /**
     * Get current cache size
     */
    fun getCacheSize(): Int = messageCache.size

    /**
     * Get current seen size
     */
    fun getSeenCount(): Int = seenMessages.size
}
