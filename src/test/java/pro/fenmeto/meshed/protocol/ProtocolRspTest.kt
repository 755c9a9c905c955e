package pro.fenmeto.meshed.protocol

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.fenmeto.meshed.protocol.rsp.AcknowledgmentManager
import pro.fenmeto.meshed.protocol.rsp.Acknowledgment
import pro.fenmeto.meshed.protocol.rsp.CongestionController
import pro.fenmeto.meshed.protocol.rsp.CongestionState
import pro.fenmeto.meshed.protocol.rsp.FlowController
import pro.fenmeto.meshed.protocol.rsp.ReliableStreamProtocol
import pro.fenmeto.meshed.protocol.rsp.RetransmissionManager
import pro.fenmeto.meshed.protocol.rsp.RspCodec
import pro.fenmeto.meshed.protocol.rsp.RspError

/**
 * Two ReliableStreamProtocol nodes, each with its own collaborators built with the arguments
 * protocolModule gives them (window 16 from ProtocolConfig, cwnd 2, ssthresh 64, 100 ms retry sweep,
 * retransmissions sent with the 0x01 prefix). The test plays only the radio: every node's send
 * function hands the bytes to the other node's processIncoming, or drops them.
 *
 * Robolectric runs it although no Android class is called: a failed send resumes a coroutine with an
 * exception, and kotlinx's stack-trace recovery then probes android.os.Build, which outside the
 * sandbox fails natively and leaves that class broken for the Robolectric tests in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ProtocolRspTest {

    /** Returns true to drop a packet: (from, to, bytes). */
    @Volatile
    private var drop: (String, String?, ByteArray) -> Boolean = { _, _, _ -> false }
    private val nodes = mutableMapOf<String, RspNode>()

    private fun radio(from: String, to: String?, bytes: ByteArray) {
        if (!drop(from, to, bytes)) nodes[to]?.rsp?.processIncoming(bytes, from)
    }

    private inner class RspNode(val id: String) {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val send: (ByteArray, String?) -> Unit = { bytes, to -> radio(id, to, bytes) }
        val flow = FlowController(defaultWindowSize = 16, onSendPacket = send)
        val congestion = CongestionController(initialCwnd = 2.0f, initialSsthresh = 64.0f)
        val rsp = ReliableStreamProtocol(
            deviceId = id,
            scope = scope,
            acknowledgmentManager = AcknowledgmentManager(deviceId = id, onSendPacket = send),
            flowController = flow,
            congestionController = congestion,
            retransmissionManager = RetransmissionManager(scope, checkIntervalMs = 100) { message ->
                message.destination?.let { send(byteArrayOf(0x01) + RspCodec.encode(message), it) }
            },
            orderingEnabled = true,
            onSend = send,
        )
        val delivered: MutableList<String> = Collections.synchronizedList(mutableListOf())

        init {
            rsp.setDeliveryCallback { delivered += String(it.data) }
            nodes[id] = this
        }
    }

    private fun seqOf(payload: ByteArray): Int? =
        if (payload[0].toInt() == 0x01) RspCodec.decode(payload.copyOfRange(1, payload.size))?.sequenceNumber else null

    private suspend fun waitUntil(what: String, condition: suspend () -> Boolean) {
        withTimeoutOrNull(5_000) { while (!condition()) delay(5) } ?: fail("timed out waiting until $what")
    }

    @After
    fun tearDown() {
        nodes.values.forEach {
            it.rsp.dispose()
            it.scope.cancel()
        }
    }

    @Test
    fun sendReturnsOnAckAndDeliversInOrderPastTheWindow() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")
        val sent = (1..20).map { "message-$it" }

        // 20 sends, past the 16-slot window: each returns once B acknowledges it
        withTimeout(10_000) { sent.forEach { a.rsp.send("B", it.toByteArray()) } }

        waitUntil("B has all 20") { b.delivered.size == 20 }
        assertEquals(sent, b.delivered.toList())
        assertEquals(0, a.rsp.getPendingCount())
        waitUntil("the window is empty") { a.flow.getSendWindow("B")?.inFlight == 0 }
        waitUntil("20 acknowledged") { a.rsp.getMetrics().totalAcknowledged == 20 }
        assertEquals(1.0, a.rsp.getMetrics().deliveryRate, 0.0)
    }

    @Test
    fun twoNodesSendingToEachOtherAtOnceDoNotStall() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")

        withTimeout(5_000) {
            val fromA = async { repeat(5) { a.rsp.send("B", "a$it".toByteArray()) } }
            val fromB = async { repeat(5) { b.rsp.send("A", "b$it".toByteArray()) } }
            fromA.await()
            fromB.await()
        }

        waitUntil("both have 5") { a.delivered.size == 5 && b.delivered.size == 5 }
        assertEquals((0 until 5).map { "a$it" }, b.delivered.toList())
        assertEquals((0 until 5).map { "b$it" }, a.delivered.toList())
    }

    @Test
    fun droppedMessageIsRetransmittedAndDeliveredInOrderWhileCongestionWindowShrinks() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")
        val congestion = a.congestion

        a.rsp.send("B", "m0".toByteArray())
        a.rsp.send("B", "m1".toByteArray())
        // Slow start: one more segment per new ACK
        waitUntil("the window grows") { congestion.getState("B")!!.cwnd > 2f && b.delivered.size == 2 }

        // The first transmission of seq 2 is lost; seq 3 overtakes it and waits in B's buffer
        val lost = AtomicInteger()
        drop = { _, _, payload -> seqOf(payload) == 2 && lost.getAndIncrement() == 0 }
        val m2 = async { a.rsp.send("B", "m2".toByteArray()) }
        waitUntil("seq 2 is lost") { lost.get() > 0 }
        withTimeout(2_000) { a.rsp.send("B", "m3".toByteArray()) }
        assertEquals(listOf("m0", "m1"), b.delivered.toList())

        // After its RTO seq 2 goes out again, and B delivers it and then the buffered seq 3
        withTimeout(5_000) { m2.await() }
        waitUntil("B has 4") { b.delivered.size == 4 }
        assertEquals(listOf("m0", "m1", "m2", "m3"), b.delivered.toList())
        assertTrue(a.rsp.getRspMetrics().totalRetransmissions >= 1)

        // The timeout halved the threshold and collapsed the window to 1; a new ACK resumes slow start
        waitUntil("the threshold drops") { congestion.getState("B")!!.ssthresh < 64f }
        a.rsp.send("B", "m4".toByteArray())
        waitUntil("slow start again") { congestion.getState("B")!!.state == CongestionState.StateType.SLOW_START }
        assertTrue(congestion.getState("B")!!.cwnd <= 2f)
        waitUntil("B has 5") { b.delivered.size == 5 }
    }

    @Test
    fun lostAckBringsARetransmittedDuplicateThatIsDeliveredOnce() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")

        // Both ACKs B sends for the first message (RECEIVED and DELIVERED) are lost
        val acks = AtomicInteger()
        val transmissions = AtomicInteger()
        drop = { _, _, payload ->
            if (seqOf(payload) == 0) transmissions.incrementAndGet()
            payload[0].toInt() == 0x02 &&
                Acknowledgment.decode(payload.copyOfRange(1, payload.size))?.messageId == "A-msg-1" &&
                acks.getAndIncrement() < 2
        }

        withTimeout(5_000) { a.rsp.send("B", "once".toByteArray()) }

        // A sent the message again, B acknowledged the duplicate but delivered it once
        assertTrue(transmissions.get() >= 2)
        assertTrue(acks.get() >= 3)
        assertEquals(listOf("once"), b.delivered.toList())
    }

    @Test
    fun windowUpdatesArrive() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")
        val updates = Collections.synchronizedList(mutableListOf<Pair<String, Int>>())
        a.flow.onWindowUpdate = { peer, size -> updates += peer to size }

        a.rsp.send("B", "hello".toByteArray())

        // B's flow timer advertises its receive window once a second
        waitUntil("A gets a window update") { updates.isNotEmpty() }
        assertEquals("B" to 16, updates.first())
    }

    @Test
    fun payloadTooLongForTheLengthFieldIsRefusedNotTruncated() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")

        // The data length goes on the wire in two bytes, so 70000 bytes would arrive as 4464
        try {
            withTimeout(5_000) { a.rsp.send("B", ByteArray(70_000)) }
            fail("send should refuse the payload")
        } catch (e: IllegalArgumentException) {
        }

        assertTrue(b.delivered.isEmpty())
    }

    @Test
    fun messageThatExhaustsItsRetriesFails() = runBlocking {
        val a = RspNode("A")
        val b = RspNode("B")
        val statuses = Collections.synchronizedList(mutableListOf<DeliveryStatus>())
        a.rsp.setStatusCallback { _, status -> statuses += status }
        drop = { from, _, payload -> from == "A" && payload[0].toInt() == 0x01 }

        try {
            // LOW priority allows one retransmission
            withTimeout(5_000) { a.rsp.send("B", "lost".toByteArray(), DeliveryPriority.LOW) }
            fail("send should fail")
        } catch (e: RspError.Failed) {
            assertEquals("A-msg-1", e.messageId)
        }

        assertEquals(DeliveryStatus.FAILED, statuses.last())
        val metrics = a.rsp.getRspMetrics()
        assertEquals(1, metrics.totalRetransmissions)
        assertEquals(1, metrics.totalFailed)
        assertEquals(0, metrics.pendingCount)
        assertTrue(b.delivered.isEmpty())
    }
}
