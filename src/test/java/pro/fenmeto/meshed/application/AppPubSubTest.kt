/*
 * Runs two pub/sub layers on three nodes: PubSubBroker, whose onPublish gets only bytes, and
 * PubSubMessaging, whose send function gets bytes and a destination. The radio is a coroutine
 * scope. Each send launches one coroutine per peer, which waits 2 ms and then calls
 * processIncoming or handleIncomingMessage, so deliveries run concurrently and off the sender's
 * stack. The send functions look peers up in maps keyed by node id at the moment of sending, so a
 * node registered later still gets what is sent afterwards. Tests poll with eventually and add
 * short delays so that any late relayed copies can show up before counts are asserted.
 */
package pro.fenmeto.meshed.application

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.application.pubsub.PubSubMessaging
import pro.fenmeto.meshed.application.pubsub.PubSubMessaging.QosLevel
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.flooding.FloodingRouter

/** Waits (bounded) until [condition] holds. */
private suspend fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) =
    withTimeout(timeoutMs) { while (!condition()) delay(10) }

/**
 * Pub/sub on three nodes. The test plays the radio: what a node hands to its send function reaches
 * the peers' instances a few milliseconds later, as MeshNetwork.sendMessage / messages would carry it.
 */
class AppPubSubTest {
    /**
     * Cancelling this scope in tearDown also stops any delivery still waiting out its 2 ms delay.
     */
    private val radio = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Concurrent maps are used because the radio coroutines read them while the test thread
     * registers nodes.
     */
    private val brokers = ConcurrentHashMap<String, PubSubBroker>()
    private val messagings = ConcurrentHashMap<String, PubSubMessaging>()

    @After
    fun tearDown() {
        // Messagings are shut down before the scope is cancelled.
        messagings.values.forEach { it.shutdown() }
        radio.cancel()
    }

    /** A broker whose onPublish broadcasts to every other broker. */
    private fun broker(id: String) = PubSubBroker(id) { bytes ->
        brokers.filterKeys { it != id }.values.forEach { peer -> radio.launch { delay(2); peer.processIncoming(bytes, id) } }
    }.also { brokers[id] = it }

    /** A PubSubMessaging whose send function carries bytes to the destination ("broadcast": all others). */
    private fun messaging(id: String) = PubSubMessaging(FloodingRouter(id), id) { bytes, destination ->
        val peers = if (destination == "broadcast") messagings.filterKeys { it != id }.values else listOfNotNull(messagings[destination])
        // One coroutine is launched per peer. A destination with no registered messaging gives an
        // empty list, so the frame is silently lost.
        peers.forEach { peer ->
            radio.launch { delay(2); peer.handleIncomingMessage(Packet(source = id, destination = destination, payload = bytes)) }
        }
    }.also { messagings[id] = it }

    @Test
    fun brokerPublishReachesEveryMatchingSubscriberOnce() = runBlocking {
        val a = broker("A"); val b = broker("B"); val c = broker("C")
        val got = ConcurrentHashMap<String, CopyOnWriteArrayList<String>>()
        // Each sink's list is created on its first delivery. A sink that never fires stays absent
        // from got, which is what the null check on C-miss relies on.
        fun sink(name: String): (PublishMessage) -> Unit = { m -> got.getOrPut(name) { CopyOnWriteArrayList() }.add(String(m.data)) }
        a.subscribe("sensor/#", callback = sink("A"))
        b.subscribe("sensor/+/temp", callback = sink("B"))
        c.subscribe("sensor/#", callback = sink("C"))
        // + matches a single level, so the three-level sensor/kitchen/temp must not reach this
        // subscription.
        c.subscribe("sensor/+", callback = sink("C-miss"))

        // A's own sensor/# subscriber must get the message as well; B and C get it through the
        // broadcast.
        a.publish("sensor/kitchen/temp", "21.5".toByteArray())
        eventually { got["B"]?.size == 1 && got["C"]?.size == 1 }
        delay(150) // the relays settle
        // Each sink holds exactly one entry after the relays, so copies that reach a broker again
        // are not delivered twice.
        assertEquals(listOf("21.5"), got["A"])
        assertEquals(listOf("21.5"), got["B"])
        assertEquals(listOf("21.5"), got["C"])
        assertEquals(null, got["C-miss"])
    }

    @Test
    fun brokerRetainedUnsubscribeExpiryAndDuplicates() = runBlocking {
        val a = broker("A"); val b = broker("B"); val c = broker("C")
        val cGot = CopyOnWriteArrayList<String>()
        val cSub = c.subscribe("status/#") { cGot.add(String(it.data)) }
        // B's retained count of 1 shows that the retained message was stored on a broker other
        // than the publisher.
        a.publish("status/a", "on".toByteArray(), retain = true)
        eventually { cGot == listOf("on") }
        eventually { b.getRetainedCount() == 1 }

        // A later subscriber gets the retained message at once
        val bGot = CopyOnWriteArrayList<String>()
        // There is no polling here: the retained message must be delivered during subscribe
        // itself, before the next line runs.
        b.subscribe("status/+") { bGot.add(String(it.data)) }
        assertEquals(listOf("on"), bGot)

        // Unsubscribe stops delivery
        c.unsubscribe(cSub)
        // This publish has no retain. B still gets it, but C must not after unsubscribing.
        a.publish("status/a", "off".toByteArray())
        eventually { bGot == listOf("on", "off") }
        // This gives any late delivery to C time to arrive before checking that C got nothing new.
        delay(100)
        assertEquals(listOf("on"), cGot)

        // An expired message is neither delivered nor relayed; a repeated one is delivered once
        val relayed = CopyOnWriteArrayList<ByteArray>()
        // This broker has no peers; its onPublish only records bytes, so relaying can be counted
        // directly.
        val lone = PubSubBroker("D") { relayed.add(it) }
        val dGot = CopyOnWriteArrayList<String>()
        lone.subscribe("t") { dGot.add(String(it.data)) }
        // The timestamp lies 120 000 ms in the past, which is expected to count as expired.
        val old = PublishMessage("X-msg-1", Topic("t"), "old".toByteArray(), "X", System.currentTimeMillis() - 120_000)
        lone.processIncoming(old.encode(), "X")
        val fresh = old.copy(id = "X-msg-2", data = "new".toByteArray(), timestamp = System.currentTimeMillis())
        // The same message id arrives from two senders, X and Y, and must be delivered once and
        // relayed once.
        lone.processIncoming(fresh.encode(), "X")
        lone.processIncoming(fresh.encode(), "Y")
        // Three bytes that form no message. processIncoming runs on this thread, so any exception
        // would fail the test.
        lone.processIncoming(byteArrayOf(1, 2, 3), "X")
        assertEquals(listOf("new"), dGot)
        // One relay in total: for the fresh message only, not for the expired one, the repeat or
        // the junk bytes.
        assertEquals(1, relayed.size)
    }

    @Test
    fun brokerRetainedReplacementInAFullStoreKeepsOtherTopics() = runBlocking {
        // With maxRetained = 2 and two topics already stored, the new value for status/b must
        // replace the old one in place rather than push status/a out.
        val d = PubSubBroker("D", maxRetained = 2) {}
        d.publish("status/a", "on".toByteArray(), retain = true)
        d.publish("status/b", "on".toByteArray(), retain = true)
        d.publish("status/b", "off".toByteArray(), retain = true)
        assertEquals(setOf("status/a", "status/b"), d.getRetainedTopics().toSet())
        assertEquals("off", String(d.getRetainedMessage("status/b")!!.data))
    }

    @Test
    fun messagingPublishReachesMatchingRemoteSubscribersOnceAndIsAcknowledged() = runBlocking {
        val a = messaging("A"); val b = messaging("B"); val c = messaging("C")
        val bGot = CopyOnWriteArrayList<PubSubMessaging.Message>()
        val cGot = CopyOnWriteArrayList<PubSubMessaging.Message>()
        val missGot = CopyOnWriteArrayList<PubSubMessaging.Message>()
        // Collection runs on the radio scope, so the test does not block on toList; tearDown
        // cancels it.
        radio.launch { b.subscribe("sensor/+/temp").toList(bGot) }
        radio.launch { c.subscribe("sensor/#", QosLevel.AT_LEAST_ONCE).toList(cGot) }
        radio.launch { c.subscribe("sensor/+").toList(missGot) }
        // The publish waits until A's map from pattern to node ids shows both remote
        // subscriptions. The sensor/+ subscription is not checked.
        eventually { a.getRemoteSubscribers().let { it["sensor/+/temp"] == setOf("B") && it["sensor/#"] == setOf("C") } }

        // The returned id must match the messageId that C receives.
        val id = a.publish("sensor/kitchen/temp", "21.5".toByteArray(), QosLevel.AT_LEAST_ONCE)
        eventually { bGot.size == 1 && cGot.size == 1 }
        with(cGot.single()) {
            assertEquals("sensor/kitchen/temp", topic); assertEquals("21.5", String(data))
            assertEquals(QosLevel.AT_LEAST_ONCE, qos); assertEquals("A", publisherId); assertEquals(id, messageId)
        }
        // QoS 1: the PUBACKs clear the pending entry
        eventually { a.getStats()["pendingAcks"] == 0 }
        // Once the PUBACKs are in, no more copies may arrive, so each subscriber still holds
        // exactly one message.
        delay(100)
        assertEquals(1, bGot.size)
        assertEquals(1, cGot.size)
        // sensor/+ must not match a three-level topic.
        assertTrue(missGot.isEmpty())
    }

    @Test
    fun messagingRetainedReachesLaterSubscribersAndUnsubscribeStopsDelivery() = runBlocking {
        val a = messaging("A"); val b = messaging("B"); messaging("C")
        // Published with retain before anyone subscribes.
        a.publish("status/a", "on".toByteArray(), retain = true)

        // Later subscribers: on the publishing node from its own store, on another node sent by A
        val aGot = CopyOnWriteArrayList<PubSubMessaging.Message>()
        val bGot = CopyOnWriteArrayList<PubSubMessaging.Message>()
        radio.launch { a.subscribe("status/+").toList(aGot) }
        radio.launch { b.subscribe("status/#").toList(bGot) }
        eventually { aGot.size == 1 && bGot.size == 1 }
        assertEquals("on", String(bGot.single().data))
        assertTrue(bGot.single().retain)

        b.unsubscribe("status/#")
        // The unsubscribe travels to A, which keeps the pattern as a key with an empty set of
        // nodes.
        eventually { a.getRemoteSubscribers()["status/#"]?.isEmpty() == true }
        a.publish("status/a", "off".toByteArray())
        // A's own subscriber still gets "off". After the pause, B must still hold only the
        // retained "on".
        eventually { aGot.size == 2 }
        delay(100)
        assertEquals(1, bGot.size)
        // Only this node's own subscriptions are listed.
        assertEquals(setOf("status/+"), a.getSubscribedTopics())
    }
}
