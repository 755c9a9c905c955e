/*
 * Drives ReliableDeliveryManager between nodes on AppLinkRadio. Each node has a 50 ms retry
 * interval, sends through radio.sendFrom, and has processIncoming registered as its inbox handler.
 * On the wire, a 1 byte comes before an encoded ReliableMessage and a 2 byte before an encoded
 * Acknowledgment. isMessage and isDeliveredAck decode from offset 1 so that radio.drop can pick
 * out single frames to lose. send suspends until the message is settled, so tests await sends
 * under withTimeout and then check delivery order, status callbacks and getMetrics counters.
 */
package pro.fenmeto.meshed.application

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * ReliableDeliveryManager on two nodes. The test plays only the radio and loses frames where a
 * branch needs it.
 */
class AppReliableDeliveryTest {
    private val radio = AppLinkRadio()
    /**
     * Filled by node and by the hand-built managers, so that tearDown disposes all of them.
     */
    private val managers = mutableListOf<ReliableDeliveryManager>()

    @After
    fun tearDown() {
        managers.forEach { it.dispose() }
        radio.close()
    }

    /**
     * Retries every 50 ms keep the lost-frame cases well inside the 5 s timeouts.
     */
    private fun node(id: String) =
        ReliableDeliveryManager(id, retryIntervalMs = 50, onSend = radio.sendFrom(id))
            .also { m -> managers += m; radio.node(id) { bytes, from -> m.processIncoming(bytes, from) } }

    /**
     * The one-byte kind is stripped before decoding. A frame that does not decode gives null and
     * therefore false.
     */
    private fun isMessage(frame: AppLinkRadio.Frame, text: String) =
        frame.bytes[0] == 1.toByte() && ReliableMessage.decode(frame.bytes.copyOfRange(1, frame.bytes.size))?.data?.decodeToString() == text

    /**
     * Only DELIVERED acknowledgments for the given id match, so other acks for the same message
     * pass the drop rule.
     */
    private fun isDeliveredAck(frame: AppLinkRadio.Frame, messageId: String) =
        frame.bytes[0] == 2.toByte() &&
            Acknowledgment.decode(frame.bytes.copyOfRange(1, frame.bytes.size))?.let { it.type == AckType.DELIVERED && it.messageId == messageId } == true

    @Test
    fun sendReturnsOnceDeliveredInOrder() = runBlocking {
        val a = node("A")
        val b = node("B")
        val delivered = CopyOnWriteArrayList<String>()
        b.onDeliver = { delivered += it.data.decodeToString() }
        val statuses = CopyOnWriteArrayList<DeliveryStatus>()
        a.onStatusChange = { _, status -> statuses += status }

        // The sends run one after another, and each returns only once acknowledged, so B's list is
        // complete without polling.
        withTimeout(5_000) { listOf("one", "two", "three").forEach { a.send("B", it.encodeToByteArray()) } }

        assertEquals(listOf("one", "two", "three"), delivered)
        // Exactly one status change per message, each ACKNOWLEDGED, with no other status reported.
        assertEquals(List(3) { DeliveryStatus.ACKNOWLEDGED }, statuses)
        val metrics = a.getMetrics()
        assertEquals(3, metrics.totalSent)
        assertEquals(3, metrics.totalAcknowledged)
        assertEquals(0, metrics.pendingCount)
        // 3 acknowledged out of 3 sent gives a rate of exactly 1.0.
        assertEquals(1.0, metrics.deliveryRate, 0.0)
    }

    @Test
    fun sendWithoutDestinationIsDeliveredAndAcknowledged() = runBlocking {
        // The test's radio carries the empty destination a null one is sent with to every other node.
        val toAll = radio.sendFrom("A")
        val a = ReliableDeliveryManager("A", retryIntervalMs = 50) { bytes, to -> toAll(bytes, to.ifEmpty { "broadcast" }) }
            .also { m -> managers += m; radio.node("A") { bytes, from -> m.processIncoming(bytes, from) } }
        val b = node("B")
        val delivered = CopyOnWriteArrayList<String>()
        b.onDeliver = { delivered += it.data.decodeToString() }

        // A message to B first: the one to all keeps its own count and is not taken for an old one.
        withTimeout(5_000) { a.send("B", "one".encodeToByteArray()) }
        withTimeout(5_000) { a.send(null, "all".encodeToByteArray()) }

        // Two acknowledgments: the message to all counts once, since B is the only other node.
        assertEquals(listOf("one", "all"), delivered)
        assertEquals(2, a.getMetrics().totalAcknowledged)
    }

    @Test
    fun aSendWhoseTransmitThrowsDoesNotHoldBackLaterOnes() = runBlocking {
        val toB = radio.sendFrom("A")
        val down = AtomicBoolean(true)
        // While down is set, check throws IllegalStateException, so the first send fails inside
        // the transmit call itself.
        val a = ReliableDeliveryManager("A", retryIntervalMs = 50) { bytes, to -> check(!down.get()) { "link down" }; toB(bytes, to) }
            .also { m -> managers += m; radio.node("A") { bytes, from -> m.processIncoming(bytes, from) } }
        val b = node("B")
        val delivered = CopyOnWriteArrayList<String>()
        b.onDeliver = { delivered += it.data.decodeToString() }

        // The send function's exception must come out of send unchanged in type.
        assertTrue(runCatching { a.send("B", "lost".encodeToByteArray()) }.exceptionOrNull() is IllegalStateException)
        down.set(false)
        withTimeout(5_000) { a.send("B", "next".encodeToByteArray()) }

        // Only "next" arrives: "lost" is not delivered, and it does not hold "next" back.
        assertEquals(listOf("next"), delivered)
    }

    @Test
    fun lostMessagesAreRetriedDeliveredOnceInOrderAndExpiredOrFailedOnesFail() = runBlocking {
        val a = node("A")
        val b = node("B")
        val delivered = CopyOnWriteArrayList<String>()
        b.onDeliver = { delivered += it.data.decodeToString() }

        // "first" is lost once, so "second" arrives ahead of it and waits; the DELIVERED ack of
        // "third" is lost once, so it is sent again and must not be delivered twice.
        val firstLost = AtomicBoolean(false)
        val ackLost = AtomicBoolean(false)
        // A-msg-3 is the id the third message from A is expected to carry. Each compareAndSet lets
        // its frame be lost exactly once.
        radio.drop = {
            (isMessage(it, "first") && firstLost.compareAndSet(false, true)) ||
                (isDeliveredAck(it, "A-msg-3") && ackLost.compareAndSet(false, true))
        }
        // UNDISPATCHED starts both sends in order on this thread, so "first" is handed over before
        // "second".
        val first = async(start = CoroutineStart.UNDISPATCHED) { a.send("B", "first".encodeToByteArray()) }
        val second = async(start = CoroutineStart.UNDISPATCHED) { a.send("B", "second".encodeToByteArray()) }
        withTimeout(5_000) { first.await(); second.await() }
        withTimeout(5_000) { a.send("B", "third".encodeToByteArray()) }
        assertTrue(firstLost.get() && ackLost.get())
        // The order holds even though "second" arrived first, and "third" is delivered once even
        // though it was sent again.
        assertEquals(listOf("first", "second", "third"), delivered)
        // At least two "third" frames crossed, the resend following the lost DELIVERED ack.
        assertTrue(radio.frames.count { isMessage(it, "third") } >= 2)

        // Nothing reaches B: a short-lived message expires, a LOW one fails after its one retry.
        radio.drop = { it.to == "B" }
        val statuses = CopyOnWriteArrayList<DeliveryStatus>()
        a.onStatusChange = { _, status -> statuses += status }
        // With ttlMs = 80 and retries every 50 ms, the message expires unacknowledged, and send
        // throws Expired.
        val expired = runCatching { withTimeout(5_000) { a.send("B", "late".encodeToByteArray(), ttlMs = 80) } }.exceptionOrNull()
        assertTrue(expired.toString(), expired is ReliableDeliveryError.Expired)
        val failed = runCatching { withTimeout(5_000) { a.send("B", "low".encodeToByteArray(), DeliveryPriority.LOW) } }.exceptionOrNull()
        assertTrue(failed.toString(), failed is ReliableDeliveryError.Failed)
        // Status callbacks are polled before their order is checked.
        awaitTrue { statuses.size == 2 }
        assertEquals(listOf(DeliveryStatus.EXPIRED, DeliveryStatus.FAILED), statuses)
        val metrics = a.getMetrics()
        // 5 sent: the three earlier messages plus "late" and "low". Of these, 3 were acknowledged,
        // one expired and one failed, with none left pending.
        assertEquals(5, metrics.totalSent)
        assertEquals(3, metrics.totalAcknowledged)
        assertEquals(1, metrics.totalExpired)
        assertEquals(1, metrics.totalFailed)
        assertEquals(0, metrics.pendingCount)
    }
}
