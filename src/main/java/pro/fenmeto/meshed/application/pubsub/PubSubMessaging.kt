/*
 * Runs topic-based publish/subscribe over a mesh router, keeping local subscriber flows, retained
 * messages, QoS 1 messages awaiting acknowledgment and a table of remote subscribers, all in
 * concurrent maps shared by every method. A publish is stored if retained, pushed to matching
 * local flows, sent as a packet to each remote device whose recorded pattern matches, and then
 * held until a PUBACK removes it. Incoming packets enter through handleIncomingMessage, which
 * dispatches by message type to handlers that update the same maps and reply through
 * sendNetworkMessage. A background coroutine started at construction rescans pending
 * acknowledgments and resends stale ones, and shutdown cancels that coroutine before emptying
 * every map.
 */
package pro.fenmeto.meshed.application.pubsub

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router

/**
 * Mesh network pub/sub messaging with MQTT-like semantics.
 *
 * Features:
 * - Topic-based publish/subscribe
 * - Quality of Service (QoS) levels
 * - Retained messages
 * - Message acknowledgments
 * - Topic hierarchies and wildcards
 *
 * Protocol:
 * - SUBSCRIBE: Subscribe to topic pattern
 * - UNSUBSCRIBE: Unsubscribe from topic
 * - PUBLISH: Publish message to topic
 * - PUBACK: Acknowledge message delivery
 */
class PubSubMessaging(
    private val router: Router,
    private val deviceId: String?,
    // Sends bytes to a device ID ("broadcast" for all), e.g. MeshNetwork.sendMessage; used instead of the router where given
    private val onSend: ((ByteArray, String) -> Unit)? = null,
) {
    // Local subscriptions: topic pattern → subscription
    private val subscriptions = ConcurrentHashMap<String, Subscription>()

    // Retained messages: topic → last retained message
    private val retainedMessages = ConcurrentHashMap<String, Message>()

    // Pending acknowledgments (for QoS 1)
    private val pendingAcks = ConcurrentHashMap<String, Message>()

    // Remote subscribers: topic pattern → set of device IDs
    private val remoteSubscribers = ConcurrentHashMap<String, MutableSet<String>>()

    // Per-instance sequence mixed into each message ID
    private val messageCounter = AtomicLong()

    /**
     * Every background coroutine (the ack scan, subscription broadcasts and resends) runs here;
     * SupervisorJob keeps one failed child from cancelling the others, and shutdown cancels them
     * all together.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * The scan loop starts as soon as the object is constructed, so a live instance keeps a
     * coroutine running until shutdown is called.
     */
    init {
        // Start acknowledgment timeout handler
        startAckTimeoutHandler()
    }

    /**
     * Publishes a message to a topic.
     *
     * @param topic Topic name
     * @param data Message payload
     * @param qos Quality of Service level
     * @param retain Whether to retain the message for new subscribers
     * @return Message ID
     */
    suspend fun publish(
        topic: String?,
        data: ByteArray,
        qos: QosLevel = QosLevel.AT_MOST_ONCE,
        retain: Boolean = false,
    ): String {
        // The ID is derived from this device, the topic, the current millisecond and a
        // per-instance sequence number, so it is fixed before the message is built and can key
        // pendingAcks.
        val messageId = generateMessageId(topic)

        val message =
            Message(
                topic = topic,
                data = data,
                qos = qos,
                retain = retain,
                publisherId = deviceId,
                messageId = messageId,
            )

        // Store retained message
        if (retain) {
            // A null topic is stored under the empty string key, and a later retained publish on
            // the same topic replaces the earlier one.
            retainedMessages[topic ?: ""] = message
        }

        // Deliver to local subscribers
        deliverToLocalSubscribers(message)

        // Deliver to remote subscribers
        deliverToRemoteSubscribers(message)

        // If QoS 1, track for acknowledgment
        if (qos == QosLevel.AT_LEAST_ONCE && findRemoteSubscribers(topic).isNotEmpty()) {
            // The message is recorded only after the first send attempt; it stays here until
            // handlePubAck removes its ID or shutdown clears the map, and the timeout scan resends
            // it meanwhile.
            pendingAcks[messageId] = message
        }

        // Callers get the same ID that a remote PUBACK must carry for the pending entry to be
        // cleared.
        return messageId
    }

    /**
     * Delivers message to local subscribers matching topic.
     */
    private fun deliverToLocalSubscribers(message: Message) {
        // Every stored pattern is tested against the topic, so one publish can reach several local
        // subscriptions, e.g. both "sensor/#" and "sensor/+/temp" for "sensor/a/temp".
        subscriptions.forEach { (pattern, subscription) ->
            if (topicMatches(pattern, message.topic)) {
                // tryEmit does not suspend, which lets this run from non-suspending callers such
                // as subscribe; its result is ignored.
                subscription.flow.tryEmit(message)
            }
        }
    }

    /**
     * Delivers message to remote subscribers matching topic.
     */
    private suspend fun deliverToRemoteSubscribers(message: Message) {
        // Matching devices are collected into a set first, so a device subscribed through two
        // matching patterns is sent the message once.
        val subscribers = findRemoteSubscribers(message.topic)

        // Sends happen one after another in the calling coroutine, so publish does not return
        // until each routed send has finished.
        subscribers.forEach { subscriberId ->
            sendPublishMessage(message, subscriberId)
        }
    }

    /**
     * Finds remote subscribers matching a topic.
     */
    private fun findRemoteSubscribers(topic: String?): Set<String> {
        val subscribers = mutableSetOf<String>()

        // A pattern key is matched against the published topic, not compared for equality, so
        // wildcard entries are honoured here.
        remoteSubscribers.forEach { (pattern, deviceIds) ->
            if (topicMatches(pattern, topic)) {
                subscribers.addAll(deviceIds)
            }
        }

        return subscribers
    }

    /**
     * Sends a PUBLISH message to a device.
     */
    private suspend fun sendPublishMessage(
        message: Message,
        subscriberId: String?,
    ) {
        // The message is encoded and addressed to this single subscriber; each recipient gets its
        // own packet.
        val messageBytes = serializePublishMessage(message)
        sendNetworkMessage(messageBytes, subscriberId)
    }

    /**
     * Subscribes to a topic pattern.
     *
     * Supports MQTT wildcards:
     * - '+': single-level wildcard (e.g., "sensor/+/temperature")
     * - '#': multi-level wildcard (e.g., "sensor/#")
     *
     * @param topic Topic pattern to subscribe to
     * @param qos Quality of Service level
     * @return Flow of received messages
     */
    fun subscribe(
        topic: String?,
        qos: QosLevel = QosLevel.AT_MOST_ONCE,
    ): Flow<Message> {
        // A fresh flow is made per call; subscribing again with the same pattern replaces the
        // stored Subscription, so the earlier flow stops getting live messages.
        // The replay buffer keeps what arrives before the caller collects, such as retained messages.
        val flow = MutableSharedFlow<Message>(replay = 64)
        val subscription = Subscription(topic, qos, flow)
        // Null patterns share the empty-string key, matching how unsubscribe removes them.
        subscriptions[topic ?: ""] = subscription

        // Broadcast subscription to mesh
        scope.launch {
            // The mesh announcement is launched rather than awaited, which is why subscribe can
            // stay non-suspending; it is not ordered relative to the retained delivery below.
            broadcastSubscription(topic, qos)
        }

        // Deliver retained messages
        deliverRetainedMessages(topic, flow)

        // The read-only view stops callers from emitting into the subscription themselves.
        return flow.asSharedFlow()
    }

    /**
     * Unsubscribes from a topic pattern.
     *
     * @param topic Topic pattern to unsubscribe from
     */
    suspend fun unsubscribe(topic: String?) {
        // Removing the key drops the local flow from future deliveries before peers are told.
        subscriptions.remove(topic ?: "")

        // Broadcast unsubscription to mesh
        broadcastUnsubscription(topic)
    }

    /**
     * Broadcasts subscription to mesh network.
     */
    private suspend fun broadcastSubscription(
        topic: String?,
        qos: QosLevel,
    ) {
        // Subscriptions are announced to all peers, so any device that later publishes on a
        // matching topic already knows to forward to this one.
        val message =
            SubscribeMessage(
                topic = topic,
                qos = qos,
            )

        val messageBytes = serializeSubscribeMessage(message)
        // The literal "broadcast" is passed as the destination, leaving the router to decide how
        // that address is delivered.
        sendNetworkMessage(messageBytes, "broadcast")
    }

    /**
     * Broadcasts unsubscription to mesh network.
     */
    private suspend fun broadcastUnsubscription(topic: String?) {
        val message =
            UnsubscribeMessage(
                topic = topic,
            )

        val messageBytes = serializeUnsubscribeMessage(message)
        // Unsubscriptions use the same broadcast destination as subscriptions so every peer that
        // recorded this device can drop it.
        sendNetworkMessage(messageBytes, "broadcast")
    }

    /**
     * Delivers retained messages matching a subscription.
     */
    private fun deliverRetainedMessages(
        topicPattern: String?,
        flow: MutableSharedFlow<Message>,
    ) {
        // Here the new subscription is the pattern and each retained key is the topic, so
        // "sensor/#" picks up retained messages for "sensor/a" and "sensor/a/b".
        retainedMessages.forEach { (topic, message) ->
            if (topicMatches(topicPattern, topic)) {
                flow.tryEmit(message)
            }
        }
    }

    /**
     * Checks if a topic matches a pattern (with wildcard support).
     *
     * @param pattern Topic pattern (may contain + and # wildcards)
     * @param topic Actual topic to match
     * @return true if topic matches pattern
     */
    private fun topicMatches(
        pattern: String?,
        topic: String?,
    ): Boolean {
        // Exact equality is checked first, so two nulls, or identical strings containing no
        // wildcards, match without splitting.
        if (pattern == topic) return true

        // Null is treated as the empty string, which splits into one empty level.
        val patternParts = (pattern ?: "").split("/")
        val topicParts = (topic ?: "").split("/")

        var pi = 0
        var ti = 0

        // The walk advances pattern and topic levels in lockstep and stops as soon as either runs
        // out.
        while (pi < patternParts.size && ti < topicParts.size) {
            val patternPart = patternParts[pi]
            val topicPart = topicParts[ti]

            when (patternPart) {
                "#" -> return true // Multi-level wildcard matches rest
                "+" -> { // Single-level wildcard matches one level
                    pi++
                    ti++
                }
                else -> {
                    if (patternPart != topicPart) return false
                    pi++
                    ti++
                }
            }
        }

        // Both sides must be fully consumed: "a/+" matches "a/b" but not "a/b/c" or "a"; because
        // "#" is only reached inside the loop, "sensor/#" does not match "sensor" alone.
        return pi == patternParts.size && ti == topicParts.size
    }

    /**
     * Handles incoming pub/sub network messages.
     */
    suspend fun handleIncomingMessage(packet: Packet) {
        // The type read by deserializeMessageType selects the handler; SUBACK and UNSUBACK go to
        // handlers with empty bodies.
        when (deserializeMessageType(packet.payload)) {
            MessageType.PUBLISH -> handlePublishMessage(packet)
            MessageType.SUBSCRIBE -> handleSubscribeMessage(packet)
            MessageType.UNSUBSCRIBE -> handleUnsubscribeMessage(packet)
            MessageType.PUBACK -> handlePubAck(packet)
            MessageType.SUBACK -> handleSubAck(packet)
            MessageType.UNSUBACK -> handleUnsubAck(packet)
        }
    }

    /**
     * Handles PUBLISH messages.
     */
    private suspend fun handlePublishMessage(packet: Packet) {
        // Incoming publishes are stored and delivered locally but never forwarded to remote
        // subscribers, so each device relays only what it publishes itself.
        val message = deserializePublishMessage(packet.payload)

        // Store retained message
        if (message.retain) {
            // A retained incoming message replaces any retained message on the same topic,
            // whichever device sent it.
            retainedMessages[message.topic ?: ""] = message
        }

        // Deliver to local subscribers
        deliverToLocalSubscribers(message)

        // For QoS 1, send acknowledgment
        if (message.qos == QosLevel.AT_LEAST_ONCE) {
            // The PUBACK goes back to the packet's source and carries the sender's message ID, so
            // the publisher can clear its pendingAcks entry.
            sendPubAck(message.messageId, packet.source)
        }
    }

    /**
     * Handles SUBSCRIBE messages from remote devices.
     */
    private suspend fun handleSubscribeMessage(packet: Packet) {
        // compute below creates the device set for a new pattern or adds to the existing one as
        // one atomic map update.
        val subscribeMsg = deserializeSubscribeMessage(packet.payload)

        // Record remote subscription
        remoteSubscribers
            .compute(subscribeMsg.topic ?: "") { _, deviceIds ->
                (deviceIds ?: ConcurrentHashMap.newKeySet<String>()).apply {
                    // A null source is recorded as the empty string, and the set keeps a repeated
                    // subscription from the same device to one entry.
                    add(packet.source ?: "")
                }
            }

        // Send SUBACK
        sendSubAck(subscribeMsg.topic, packet.source)

        // Deliver retained messages to new subscriber
        retainedMessages.forEach { (topic, message) ->
            if (topicMatches(subscribeMsg.topic, topic)) {
                // Each matching retained message is sent directly to the new subscriber only, not
                // to the other subscribers.
                sendPublishMessage(message, packet.source)
            }
        }
    }

    /**
     * Handles UNSUBSCRIBE messages.
     */
    private suspend fun handleUnsubscribeMessage(packet: Packet) {
        // Removal is keyed by the exact pattern string, so unsubscribing "a/+" leaves an "a/#"
        // entry from the same device untouched; an emptied set stays in the map.
        val unsubMsg = deserializeUnsubscribeMessage(packet.payload)

        // Remove remote subscription
        remoteSubscribers[unsubMsg.topic ?: ""]?.remove(packet.source ?: "")

        // Send UNSUBACK
        sendUnsubAck(unsubMsg.topic, packet.source)
    }

    /**
     * Handles PUBACK messages.
     */
    private suspend fun handlePubAck(packet: Packet) {
        val messageId = deserializeMessageId(packet.payload)
        // An unknown or already removed ID is a no-op, so duplicate acknowledgments do no harm.
        pendingAcks.remove(messageId)
    }

    /**
     * Handles SUBACK messages (no-op).
     */
    private suspend fun handleSubAck(packet: Packet) {
    }

    /**
     * Handles UNSUBACK messages (no-op).
     */
    private suspend fun handleUnsubAck(packet: Packet) {
    }

    /**
     * Sends PUBACK acknowledgment.
     */
    private suspend fun sendPubAck(
        messageId: String?,
        publisherId: String?,
    ) {
        val ackBytes = serializePubAck(messageId)
        // The acknowledgment is addressed to whichever ID the caller passes, here the source of
        // the incoming publish.
        sendNetworkMessage(ackBytes, publisherId)
    }

    /**
     * Sends SUBACK acknowledgment.
     */
    private suspend fun sendSubAck(
        topic: String?,
        subscriberId: String?,
    ) {
        val ackBytes = serializeSubAck(topic)
        // The SUBACK reply is addressed only to the device that subscribed.
        sendNetworkMessage(ackBytes, subscriberId)
    }

    /**
     * Sends UNSUBACK acknowledgment.
     */
    private suspend fun sendUnsubAck(
        topic: String?,
        subscriberId: String?,
    ) {
        val ackBytes = serializeUnsubAck(topic)
        // The UNSUBACK reply is addressed only to the device that unsubscribed.
        sendNetworkMessage(ackBytes, subscriberId)
    }

    /**
     * Starts timeout handler for pending acknowledgments.
     */
    private fun startAckTimeoutHandler() {
        scope.launch {
            // The loop ends when the scope is cancelled, which happens in shutdown.
            while (isActive) {
                // The pause comes before each scan, so the first check runs five seconds after
                // construction.
                delay(5000) // Check every 5 seconds

                val now = System.currentTimeMillis()
                // Age is measured from the message's creation timestamp, not its last send, so
                // once past ten seconds an unacknowledged message is resent on every five-second
                // scan until acknowledged, e.g. at roughly 10, 15 and 20 seconds.
                pendingAcks.forEach { (messageId, message) ->
                    if (now - message.timestamp > 10000) { // 10 second timeout
                        // Retry delivery
                        scope.launch {
                            // Each resend runs in its own child coroutine so a slow route does not
                            // delay the scan, and it goes to the current set of matching remote
                            // subscribers.
                            deliverToRemoteSubscribers(message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a network message through onSend, or else via the router.
     */
    private suspend fun sendNetworkMessage(
        messageBytes: ByteArray,
        recipientId: String?,
    ) {
        onSend?.let { return it(messageBytes, recipientId ?: "") }
        // Missing source or destination IDs become empty strings, and every packet starts with a
        // hop limit of 10.
        val packet =
            Packet(
                source = deviceId ?: "",
                destination = recipientId ?: "",
                payload = messageBytes,
                ttl = 10,
            )
        router.route(packet)
    }

    /**
     * Generates unique message ID.
     */
    private fun generateMessageId(topic: String?): String {
        // A per-instance sequence number keeps publishes to the same topic in the same
        // millisecond from hashing the same input.
        val timestamp = System.currentTimeMillis()
        val combined = "${deviceId ?: ""}-${topic ?: ""}-$timestamp-${messageCounter.incrementAndGet()}"
        // Only the first 16 of SHA-256's 32 bytes are kept.
        val hash =
            MessageDigest
                .getInstance("SHA-256")
                .digest(combined.toByteArray())
                .take(16)
        // Each byte becomes two lowercase hex digits, giving 32 hex characters after the "msg-"
        // prefix.
        return "msg-${hash.joinToString("") { "%02x".format(it) }}"
    }

    /**
     * Gets statistics about messaging.
     */
    fun getStats(): Map<String, Any> =
        mapOf(
            "localSubscriptions" to subscriptions.size,
            "remoteSubscribers" to remoteSubscribers.values.sumOf { it.size },
            "retainedMessages" to retainedMessages.size,
            "pendingAcks" to pendingAcks.size,
        )

    /**
     * Gets list of subscribed topics.
     */
    fun getSubscribedTopics(): Set<String> = subscriptions.keys.toSet()

    /**
     * Gets list of remote subscribers.
     */
    fun getRemoteSubscribers(): Map<String, Set<String>> = remoteSubscribers.mapValues { it.value.toSet() }

    /**
     * Clears retained messages.
     */
    fun clearRetainedMessages() {
        // Only locally retained messages are cleared; peers and existing subscription flows are
        // not notified.
        retainedMessages.clear()
    }

    /**
     * Shuts down the messaging service.
     */
    fun shutdown() {
        // The scope is cancelled first so the scan loop and pending resends stop before the maps
        // they read are emptied; the object cannot launch new coroutines afterwards.
        scope.cancel()
        subscriptions.clear()
        retainedMessages.clear()
        pendingAcks.clear()
        remoteSubscribers.clear()
    }

    // Serialization: a MessageType byte, then the fields with DataOutputStream (null strings as "")

    private fun encode(type: MessageType, write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type.ordinal); write() } }.toByteArray()

    private fun fields(bytes: ByteArray): DataInputStream = DataInputStream(ByteArrayInputStream(bytes, 1, bytes.size - 1))

    private fun serializePublishMessage(message: Message): ByteArray = encode(MessageType.PUBLISH) {
        writeUTF(message.topic ?: ""); writeInt(message.data.size); write(message.data); writeByte(message.qos.value)
        writeBoolean(message.retain); writeUTF(message.publisherId ?: ""); writeUTF(message.messageId ?: ""); writeLong(message.timestamp)
    }

    private fun deserializePublishMessage(bytes: ByteArray): Message = fields(bytes).run {
        Message(readUTF(), ByteArray(readInt().also { if (it !in 0..available()) throw EOFException() }).also { readFully(it) }, QosLevel.fromValue(readByte().toInt()), readBoolean(), readUTF(), readUTF(), readLong())
    }

    private fun serializeSubscribeMessage(message: SubscribeMessage): ByteArray =
        encode(MessageType.SUBSCRIBE) { writeUTF(message.topic ?: ""); writeByte(message.qos.value) }

    private fun deserializeSubscribeMessage(bytes: ByteArray): SubscribeMessage =
        fields(bytes).run { SubscribeMessage(readUTF(), QosLevel.fromValue(readByte().toInt())) }

    private fun serializeUnsubscribeMessage(message: UnsubscribeMessage): ByteArray =
        encode(MessageType.UNSUBSCRIBE) { writeUTF(message.topic ?: "") }

    private fun deserializeUnsubscribeMessage(bytes: ByteArray): UnsubscribeMessage = UnsubscribeMessage(fields(bytes).readUTF())

    private fun serializePubAck(messageId: String?): ByteArray = encode(MessageType.PUBACK) { writeUTF(messageId ?: "") }

    private fun serializeSubAck(topic: String?): ByteArray = encode(MessageType.SUBACK) { writeUTF(topic ?: "") }

    private fun serializeUnsubAck(topic: String?): ByteArray = encode(MessageType.UNSUBACK) { writeUTF(topic ?: "") }

    private fun deserializeMessageType(bytes: ByteArray): MessageType = MessageType.entries[bytes[0].toInt()]

    private fun deserializeMessageId(bytes: ByteArray): String = fields(bytes).readUTF()

    /**
     * Pub/sub message.
     */
    data class Message(
        val topic: String?,
        val data: ByteArray,
        val qos: QosLevel,
        val retain: Boolean,
        val publisherId: String?,
        val messageId: String?,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * Local subscription.
     */
    private data class Subscription(
        val topic: String?,
        val qos: QosLevel,
        val flow: MutableSharedFlow<Message>,
    )

    /**
     * SUBSCRIBE protocol message.
     */
    private data class SubscribeMessage(
        val topic: String?,
        val qos: QosLevel,
    )

    /**
     * UNSUBSCRIBE protocol message.
     */
    private data class UnsubscribeMessage(
        val topic: String?,
    )

    /**
     * Message types.
     */
    private enum class MessageType {
        PUBLISH,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUBACK,
        SUBACK,
        UNSUBACK,
    }

    /**
     * Quality of Service levels.
     */
    enum class QosLevel(
        val value: Int,
    ) {
        /**
         * At most once delivery (no acknowledgment).
         * Fast but may lose messages.
         */
        AT_MOST_ONCE(0),

        /**
         * At least once delivery (with acknowledgment).
         * Reliable but may receive duplicates.
         */
        AT_LEAST_ONCE(1),

        /**
         * Exactly once delivery.
         * No acknowledgment tracking is done for this level.
         */
        EXACTLY_ONCE(2),
        /**
         * The semicolon ends the entry list so the companion object can follow.
         */
        ;

        companion object {
            /**
             * Any unknown number, e.g. 7 or -1, falls back to AT_MOST_ONCE rather than failing.
             */
            fun fromValue(value: Int): QosLevel = entries.firstOrNull { it.value == value } ?: AT_MOST_ONCE
        }
    }
}
