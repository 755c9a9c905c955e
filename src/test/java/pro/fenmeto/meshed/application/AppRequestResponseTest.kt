/*
 * Runs two request/response layers over a coroutine-scope radio. The first is
 * RequestResponseClient, served through registerService and processIncoming. The second is
 * RequestResponse, with registerHandler, typed parameter maps and handleIncomingMessage on a
 * Packet. Each send looks up the destination in a map and, if a node is found, delivers in a new
 * coroutine after 2 ms. An unknown destination such as Z is dropped, which is how timeouts and
 * pending requests are produced. failsWith runs a client request and returns the expected
 * RequestResponseError subtype, rethrowing any other.
 */
package pro.fenmeto.meshed.application

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import pro.fenmeto.meshed.application.rpc.RequestResponse
import pro.fenmeto.meshed.application.rpc.RequestResponse.RequestEvent
import pro.fenmeto.meshed.application.rpc.RequestResponse.ResponseMessage
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.flooding.FloodingRouter

/**
 * Private to the file, so it does not clash with the helpers of the same name elsewhere in the
 * package; it polls every 10 ms.
 */
private suspend fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) =
    withTimeout(timeoutMs) { while (!condition()) delay(10) }

/**
 * Request/response between nodes. The test plays the radio: what a node hands to its send function
 * reaches the destination's instance a few milliseconds later; a destination nobody has is lost.
 */
class AppRequestResponseTest {
    /**
     * Cancelled last in tearDown, after clients are disposed and RPC instances shut down.
     */
    private val radio = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val clients = ConcurrentHashMap<String, RequestResponseClient>()
    private val rpcs = ConcurrentHashMap<String, RequestResponse>()

    @After
    fun tearDown() {
        clients.values.forEach { it.dispose() }
        rpcs.values.forEach { it.shutdown() }
        radio.cancel()
    }

    /**
     * Only registered destinations get a coroutine; frames for any other id are dropped.
     */
    private fun client(id: String) = RequestResponseClient(id) { bytes, destination ->
        clients[destination]?.let { peer -> radio.launch { delay(2); peer.processIncoming(bytes, id) } }
    }.also { clients[id] = it }

    private fun rpc(id: String) = RequestResponse(FloodingRouter(id), id) { bytes, destination ->
        rpcs[destination]?.let { peer ->
            radio.launch { delay(2); peer.handleIncomingMessage(Packet(source = id, destination = destination, payload = bytes)) }
        }
    }.also { rpcs[id] = it }

    /**
     * The reified E allows the is-check on the type parameter, and any other RequestResponseError
     * is rethrown. A normal return reaches fail, and the trailing throw only gives the function
     * its E result type.
     */
    private suspend inline fun <reified E : RequestResponseError> failsWith(block: () -> Unit): E {
        try { block() } catch (e: RequestResponseError) { if (e is E) return e; throw e }
        fail("no ${E::class.simpleName}"); throw AssertionError()
    }

    @Test
    fun clientServiceOnOneNodeAnswersAnother() = runBlocking {
        val a = client("A"); val b = client("B")
        // The service answers with the caller's id and a colon in front of the data, so the reply
        // shows which source the server saw.
        b.registerService("echo") { source, data -> "$source:".toByteArray() + data }
        val response = a.request("B", "echo", "hi".toByteArray(), timeoutMs = 5_000)
        assertEquals(RequestType.RESPONSE, response.type)
        // The first request from A carries the correlation id A-req-1; ids count up per client.
        assertEquals("A-req-1", response.correlationId)
        assertEquals("B", response.source)
        assertEquals("A:hi", String(response.data))
        assertEquals(0, a.getPendingRequestCount())
    }

    @Test
    fun clientErrorsTimeoutAndCancel() = runBlocking {
        val a = client("A"); val b = client("B")
        b.registerService("boom") { _, _ -> throw IllegalStateException("broken") }
        // An unknown service name produces a ServerError reply rather than silence.
        assertEquals("Service not found: nope", failsWith<RequestResponseError.ServerError> { a.request("B", "nope", byteArrayOf()) }.errorMessage)
        // An exception thrown inside the service comes back as a ServerError carrying its message.
        assertEquals("broken", failsWith<RequestResponseError.ServerError> { a.request("B", "boom", byteArrayOf()) }.errorMessage)
        // Z has no node, so the request times out, and the error carries the timeout it was given.
        assertEquals(200L, failsWith<RequestResponseError.Timeout> { a.request("Z", "echo", byteArrayOf(), timeoutMs = 200) }.timeoutMs)

        // cancelRequest by the request's id (the 4th this client sends)
        val pending = async { failsWith<RequestResponseError.Cancelled> { a.request("Z", "echo", byteArrayOf(), timeoutMs = 10_000) } }
        // The cancel is issued only after the request shows as pending.
        eventually { a.getPendingRequestCount() == 1 }
        a.cancelRequest("A-req-4")
        // cancelRequest must end the waiting call with Cancelled well within 2 s.
        withTimeout(2_000) { pending.await() }

        // cancelling the caller's coroutine drops the pending entry
        val job = launch { a.request("Z", "echo", byteArrayOf(), timeoutMs = 10_000) }
        eventually { a.getPendingRequestCount() == 1 }
        job.cancelAndJoin()
        // The entry is polled away, so it may be removed after cancelAndJoin returns.
        eventually { a.getPendingRequestCount() == 0 }
    }

    @Test
    fun rpcServiceOnOneNodeAnswersAnotherWithTypedValues() = runBlocking {
        val a = rpc("A"); val b = rpc("B")
        b.registerHandler("echo") { request ->
            ResponseMessage.success(result = request.parameters + mapOf("from" to (request.requesterId ?: "")))
        }
        val events = CopyOnWriteArrayList<RequestEvent>()
        // UNDISPATCHED starts collecting on this thread before the request is made.
        val watcher = launch(start = CoroutineStart.UNDISPATCHED) { a.requestFlow.toList(events) }
        // One value of each kind: String, Long, Int, Double, Boolean, ByteArray and a list of
        // maps. Each must come back with the same type, so 3_600_000L stays a Long and 3 stays an
        // Int.
        val parameters = mapOf(
            "key" to "k1", "ttl" to 3_600_000L, "count" to 3, "ratio" to 0.5, "found" to true,
            "value" to byteArrayOf(1, 2, 3), "nodes" to listOf(mapOf("nodeId" to "ab", "deviceId" to "B")),
        )
        val response = a.request("echo", parameters, "B", timeoutMs = 5_000) as ResponseMessage.Success
        assertEquals("B", response.responderId)
        val result = response.result
        assertEquals("A", result["from"])
        assertEquals("k1", result["key"]); assertEquals(3_600_000L, result["ttl"]); assertEquals(3, result["count"])
        assertEquals(0.5, result["ratio"]); assertEquals(true, result["found"])
        // Arrays are compared by content, since ByteArray equality is by reference.
        assertArrayEquals(byteArrayOf(1, 2, 3), result["value"] as ByteArray)
        assertEquals(listOf(mapOf("nodeId" to "ab", "deviceId" to "B")), result["nodes"])
        eventually { events.size >= 2 }
        watcher.cancel()
        assertTrue(events[0] is RequestEvent.Sent && events[1] is RequestEvent.ResponseReceived)
    }

    @Test
    fun rpcErrorsTimeoutAndCancel() = runBlocking {
        val a = rpc("A"); val b = rpc("B")
        b.registerHandler("boom") { throw IllegalStateException("broken") }
        b.registerHandler("refuse") { ResponseMessage.error(errorCode = "DENIED", errorMessage = "no") }

        // Failures come back as a ResponseMessage.Error value rather than as an exception.
        with(a.request("nope", emptyMap(), "B") as ResponseMessage.Error) {
            assertEquals("SERVICE_NOT_FOUND", errorCode); assertEquals("Service not found: nope", errorMessage); assertEquals("B", responderId)
        }
        with(a.request("boom", emptyMap(), "B") as ResponseMessage.Error) {
            assertEquals("HANDLER_ERROR", errorCode); assertEquals("Handler failed: broken", errorMessage)
        }
        with(a.request("refuse", emptyMap(), "B") as ResponseMessage.Error) {
            assertEquals("DENIED", errorCode); assertEquals("no", errorMessage); assertEquals("B", responderId)
        }

        // No answer: the timer's TIMEOUT error or withTimeout's TimeoutException, whichever fires first
        try {
            assertEquals("TIMEOUT", (a.request("echo", emptyMap(), "Z", timeoutMs = 200) as ResponseMessage.Error).errorCode)
        } catch (e: TimeoutException) {
            assertEquals("Request timeout: echo", e.message)
        }

        // Cancelling the caller removes the pending request
        val job = launch { a.request("echo", emptyMap(), "Z", timeoutMs = 10_000) }
        eventually { a.getStats()["pendingRequests"] == 1 }
        job.cancelAndJoin()
        // Unlike the client case, the count is read right after cancelAndJoin, so the entry must
        // be gone by the time the cancelled coroutine completes.
        assertEquals(0, a.getStats()["pendingRequests"])
    }

    @Test
    fun rpcRefusesALengthOrCountBeyondTheMessage() = runBlocking {
        val b = rpc("B")
        b.registerHandler("echo") { ResponseMessage.success(result = it.parameters) }
        // Pairs of type tag and count or length. Both -1 and Int.MAX_VALUE are beyond a payload
        // that ends right after them.
        for ((tag, count) in listOf(5 to -1, 5 to Int.MAX_VALUE, 6 to Int.MAX_VALUE, 7 to -1)) {
            // The request frame is built by hand: a 0 byte, three UTF strings and a long, then one
            // tag byte and an int, and nothing more.
            val payload = ByteArrayOutputStream().also { DataOutputStream(it).apply {
                writeByte(0); writeUTF("c1"); writeUTF("echo"); writeUTF("A"); writeLong(0); writeByte(tag); writeInt(count)
            } }.toByteArray()
            // Each payload must be rejected with EOFException. A normal return reaches fail, whose
            // AssertionError is not caught by the EOFException handler.
            try { b.handleIncomingMessage(Packet(source = "A", destination = "B", payload = payload)); fail("$tag $count") } catch (e: EOFException) {}
        }
    }
}
