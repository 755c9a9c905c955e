package pro.fenmeto.meshed.application

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * PubSub broker for single device.
 *
 * Handles:
 * - Topic subscriptions for this device
 * - Publishing to local subscribers
 * - Message deduplication
 * - Message expiration checking
 */
class PubSubBroker(
    private val deviceId: String?,
    private val maxSubscriptions: Int = 100,
    private val maxRetained: Int = 50,
    private val messageTtlMs: Int = 60_000,
    private val deduplicationWindowMs: Long = 10_000,
    private val onPublish: (ByteArray) -> Unit
) {
    /**
     * Guards every map below and the counter; the suspend methods take it, and subscriber
     * callbacks run while it is held, so a callback must not call a locking broker method (the
     * mutex is not reentrant).
     */
    private val mutex = Mutex()
    private val subscriptions = mutableMapOf<String, Subscription>()
    private val callbacks = mutableMapOf<String, (PublishMessage) -> Unit>()
    private val retainedMessages = mutableMapOf<String, PublishMessage>()
    /**
     * Maps message ID to the time it was marked seen, and drives duplicate detection for incoming
     * messages.
     */
    private val seenMessages = mutableMapOf<String, Long>()
    /**
     * One counter feeds both subscription and message IDs, so with deviceId "a" a subscribe then a
     * publish yield "a-sub-1" and "a-msg-2"; a null deviceId appears as "null".
     */
    private var messageCounter = 0

    /**
     * Called for every locally delivered message, whether or not any subscription matches.
     */
    var onMessage: ((String, ByteArray) -> Unit)? = null

    /**
     * Subscribe to topics matching the pattern.
     * @return Subscription ID
     */
    suspend fun subscribe(
        pattern: String?,
        qos: SubscriptionQoS = SubscriptionQoS.AT_MOST_ONCE,
        callback: (PublishMessage) -> Unit
    ): String = mutex.withLock {
        // Reaching the limit triggers pruning of expired retained messages.
        if (subscriptions.size >= maxSubscriptions) {
            // Remove expired retained
            cleanupExpiredMessages()
        }

        messageCounter++
        val id = "${deviceId}-sub-$messageCounter"
        val subscription = Subscription(
            id = id,
            pattern = Topic(pattern.orEmpty()),
            subscriberId = deviceId,
            qos = qos,
            createdAt = System.currentTimeMillis()
        )

        subscriptions[id] = subscription
        // The callback is keyed by the same ID as the subscription, which is how deliverLocally
        // pairs them.
        callbacks[id] = callback

        // Deliver retained messages matching pattern
        retainedMessages.values
            .filter { subscription.pattern.matches(it.topic) }
            .forEach { callback(it) }

        // Retained messages matching the new pattern have already been delivered to the callback
        // before the ID is returned.
        id
    }

    /**
     * Unsubscribe from topic.
     */
    suspend fun unsubscribe(subscriptionId: String?): ((PublishMessage) -> Unit)? = mutex.withLock {
        subscriptions.remove(subscriptionId)
        // The result is the removed callback, or null for an unknown ID.
        callbacks.remove(subscriptionId)
    }

    /**
     * Publish message to topic.
     * @return Message ID
     */
    suspend fun publish(
        topic: String?,
        data: ByteArray,
        qos: SubscriptionQoS = SubscriptionQoS.AT_MOST_ONCE,
        retain: Boolean = false
    ): String = mutex.withLock {
        messageCounter++
        val id = "${deviceId}-msg-$messageCounter"

        val message = PublishMessage(
            id = id,
            topic = Topic(topic.orEmpty()),
            data = data,
            publisherId = deviceId,
            timestamp = System.currentTimeMillis(),
            qos = qos,
            retain = retain,
            ttlMs = messageTtlMs
        )

        // Deliver locally, once: a relayed copy coming back is a duplicate
        markSeen(id)
        deliverLocally(message)

        // Store for retain
        if (retain) {
            retainMessage(message)
        }

        // Broadcast via transport
        onPublish(message.encode())

        id
    }

    /**
     * Process incoming message from network.
     */
    suspend fun processIncoming(data: ByteArray, senderId: String?): Unit = mutex.withLock {
        // Undecodable data is dropped; this return leaves processIncoming itself because withLock
        // is inline.
        val message = PublishMessage.decode(data) ?: return

        // Check deduplication
        if (isDuplicate(message.id)) {
            return
        }
        // Marking happens before the expiry check, so later copies of an expired message are also
        // rejected as duplicates within the window.
        markSeen(message.id)

        // Check expiration
        if (message.isExpired()) {
            return
        }

        // Deliver locally
        deliverLocally(message)

        // Store if retain
        if (message.retain) {
            retainMessage(message)
        }

        // Forward via transport (relay)
        onPublish(message.encode())
    }

    /**
     * Deliver message to local subscribers.
     */
    private fun deliverLocally(message: PublishMessage) {
        subscriptions.forEach { (subId, subscription) ->
            if (subscription.pattern.matches(message.topic)) {
                callbacks[subId]?.invoke(message)
            }
        }
        // Also notify general onMessage
        onMessage?.invoke(message.topic.name.orEmpty(), message.data)
    }

    /**
     * Store retained message.
     */
    private fun retainMessage(message: PublishMessage) {
        if (retainedMessages.size >= maxRetained && message.topic.name !in retainedMessages) {
            cleanupExpiredMessages()
            // If still full, remove oldest
            if (retainedMessages.size >= maxRetained) {
                // When nothing has expired, the entry with the smallest timestamp is evicted; with
                // maxRetained 50 and 50 stored, one is removed and the new one added, leaving 50.
                val oldest = retainedMessages.entries.minByOrNull { it.value.timestamp }
                if (oldest != null) {
                    retainedMessages.remove(oldest.key)
                }
            }
        }
        val topicName = message.topic.name ?: return
        // Keyed by topic name, so a newer retained message replaces the earlier one on the same
        // topic.
        retainedMessages[topicName] = message
    }

    /**
     * Check if message was already seen.
     */
    private fun isDuplicate(messageId: String?): Boolean {
        if (messageId == null) return false
        val seenAt = seenMessages[messageId] ?: return false
        // With a 10000 ms window, an ID seen at 1000 is a duplicate at 10999 (difference 9999) but
        // not at 11000.
        return System.currentTimeMillis() - seenAt < deduplicationWindowMs
    }

    /**
     * Mark message as seen.
     */
    private fun markSeen(messageId: String?) {
        if (messageId == null) return
        seenMessages[messageId] = System.currentTimeMillis()

        // Cleanup old entries periodically
        if (seenMessages.size > 10000) {
            // Pruning runs only once the map exceeds 10000 entries, and removes only entries older
            // than the window, so the map can stay above that size.
            cleanupSeenMessages()
        }
    }

    /**
     * Remove old deduplication entries.
     */
    private fun cleanupSeenMessages() {
        val now = System.currentTimeMillis()
        seenMessages.entries.removeIf { (_, time) ->
            now - time > deduplicationWindowMs
        }
    }

    /**
     * Remove expired retained messages.
     */
    private fun cleanupExpiredMessages() {
        retainedMessages.entries.removeIf { it.value.isExpired() }
    }

    /**
     * Get all active subscriptions.
     */
    suspend fun getSubscribedTopics(): List<String> = mutex.withLock {
        // Subscriptions whose pattern has no name are left out.
        subscriptions.values.mapNotNull { it.pattern.name }
    }

    /**
     * Get all retained message topics.
     */
    suspend fun getRetainedTopics(): List<String> = mutex.withLock {
        retainedMessages.keys.toList()
    }

    /**
     * Get retained message for topic.
     */
    suspend fun getRetainedMessage(topic: String?): PublishMessage? = mutex.withLock {
        retainedMessages[topic]
    }

    /**
     * Clear retained message for topic.
     */
    suspend fun clearRetained(topic: String?): PublishMessage? = mutex.withLock {
        retainedMessages.remove(topic)
    }

    /**
     * Get statistics.
     */
    fun getSubscriptionCount(): Int = subscriptions.size
    /**
     * These counts read the maps without taking the mutex.
     */
    fun getRetainedCount(): Int = retainedMessages.size
}
