/*
 * Implements request/response calls over a mesh Router: each outgoing request gets a hashed
 * correlation ID and a one-slot channel in pendingRequests, and the caller suspends on that
 * channel. handleIncomingMessage is the single entry point for received packets. Requests go to a
 * handler registered by service name, and the reply is routed back to the packet's source. Replies
 * go to handleResponse, which finds the waiting channel by correlation ID. A timer job per
 * request, kept in timeoutJobs, and a withTimeout in the caller both bound the wait. Every step
 * also emits a RequestEvent on requestFlow for observers.
 */
package pro.fenmeto.meshed.application.rpc

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router

/**
 * RequestResponse pattern for synchronous RPC-style communication.
 *
 * Features:
 * - Correlation IDs for matching requests with responses
 * - Timeout handling with automatic cleanup
 * - Service registry for registering request handlers
 * - Concurrent request handling
 *
 * Thread-safe implementation using concurrent collections.
 */
class RequestResponse(
    private val router: Router,
    private val deviceId: String?,
    // Sends bytes to a device ID, e.g. MeshNetwork.sendMessage; used instead of the router where given
    private val onSend: ((ByteArray, String) -> Unit)? = null
) {

    /**
     * Request message.
     */
    data class RequestMessage(
        val correlationId: String?,
        val service: String?,
        val parameters: Map<String, Any>,
        val requesterId: String?,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * Response message.
     */
    sealed class ResponseMessage {
        /**
         * Declared on the base type so handleResponse can find the waiting channel without knowing
         * whether the reply succeeded or failed.
         */
        abstract val correlationId: String?

        data class Success(
            override val correlationId: String?,
            val result: Map<String, Any>,
            val responderId: String?
        ) : ResponseMessage()

        /**
         * Carries the codes produced by this class (TIMEOUT, HANDLER_ERROR, SERVICE_NOT_FOUND) as
         * well as any code a handler returns.
         */
        data class Error(
            override val correlationId: String?,
            val errorCode: String?,
            val errorMessage: String?,
            val responderId: String?
        ) : ResponseMessage()

        /**
         * The factories default both IDs so a handler can build a reply from just its result;
         * handleRequest overwrites correlationId and responderId on every handler result anyway.
         */
        companion object {
            fun success(
                correlationId: String? = "",
                result: Map<String, Any>,
                responderId: String? = ""
            ) = Success(correlationId, result, responderId)

            // Used by the timeout job, which leaves responderId at its default because no remote
            // node answered.
            fun error(
                correlationId: String? = "",
                errorCode: String?,
                errorMessage: String?,
                responderId: String? = ""
            ) = Error(correlationId, errorCode, errorMessage, responderId)
        }
    }

    /**
     * Request event for tracking.
     */
    sealed class RequestEvent {
        /**
         * Emitted by both request and requestAsync right after the packet is handed to the router.
         */
        data class Sent(val correlationId: String?, val service: String?, val targetNodeId: String?) : RequestEvent()
        data class Received(val correlationId: String?, val service: String?, val requesterId: String?) : RequestEvent()
        data class ResponseSent(val correlationId: String?) : RequestEvent()
        data class ResponseReceived(val correlationId: String?) : RequestEvent()
        /**
         * Can come from the scheduled timeout job or from the withTimeout branch in request, so
         * one request may produce it more than once.
         */
        data class Timeout(val correlationId: String?) : RequestEvent()
        data class Error(val correlationId: String?, val error: String?) : RequestEvent()
    }

    /**
     * SupervisorJob keeps one failing timeout job from cancelling the other timers; shutdown
     * cancels this scope and every timer with it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Service registry: service name -> handler function
    private val handlers = ConcurrentHashMap<String, (RequestMessage) -> ResponseMessage>()

    // Pending requests: correlation ID -> response channel
    private val pendingRequests = ConcurrentHashMap<String, Channel<ResponseMessage>>()

    // Request timeout tasks
    private val timeoutJobs = ConcurrentHashMap<String, Job>()

    // Request events
    private val _requestFlow = MutableSharedFlow<RequestEvent>(extraBufferCapacity = 64)
    /**
     * Read-only view, so only this class emits; all emits use tryEmit, which never suspends, and
     * its result is ignored, so an event is dropped only when a collector lags 64 events behind.
     */
    val requestFlow: SharedFlow<RequestEvent> = _requestFlow.asSharedFlow()

    /**
     * Send a request and wait for response.
     */
    suspend fun request(
        service: String?,
        parameters: Map<String, Any>,
        targetNodeId: String?,
        timeoutMs: Long = 5000
    ): ResponseMessage = withContext(Dispatchers.Default) {
        // The ID keys both pendingRequests and timeoutJobs, and the remote side echoes it in its
        // reply.
        val correlationId = generateCorrelationId(service)
        val request = RequestMessage(
            correlationId = correlationId,
            service = service,
            parameters = parameters,
            requesterId = deviceId
        )

        // Create response channel
        val responseChannel = Channel<ResponseMessage>(capacity = 1)
        // Registered before the request is sent so that a reply arriving at once still finds its
        // channel; capacity 1 lets the first reply be stored without a receiver waiting.
        pendingRequests[correlationId] = responseChannel

        // Setup timeout
        val timeoutJob = scheduleTimeout(correlationId, timeoutMs)
        // Stored so that handleResponse or the finally block can cancel the timer once the wait
        // ends.
        timeoutJobs[correlationId] = timeoutJob

        // Two timers race here with the same timeoutMs: if the scheduled job fires first, the
        // caller receives an Error response with code TIMEOUT; if withTimeout fires first, the
        // caller gets a thrown TimeoutException.
        return@withContext try {
            // Send request
            sendRequest(request, targetNodeId)
            _requestFlow.tryEmit(RequestEvent.Sent(correlationId, service, targetNodeId))

            // Wait for response with timeout
            val response = withTimeout(timeoutMs) {
                // Suspends until handleResponse or the timeout job puts a message in the channel,
                // or until clearPendingRequests closes it, which makes receive throw.
                responseChannel.receive()
            }
            _requestFlow.tryEmit(RequestEvent.ResponseReceived(correlationId))
            response
        } catch (e: TimeoutCancellationException) {
            _requestFlow.tryEmit(RequestEvent.Timeout(correlationId))
            // Converts the coroutine timeout into a plain java TimeoutException, so callers do not
            // see a cancellation-type exception.
            throw TimeoutException("Request timeout: $service")
        } finally {
            // Cleanup
            pendingRequests.remove(correlationId)
            // The finally block runs on success, timeout and any other failure, so no entry
            // outlives the call and the timer cannot fire later.
            timeoutJobs.remove(correlationId)?.cancel()
            responseChannel.close()
        }
    }

    /**
     * Send request and return immediately (fire-and-forget with tracking).
     */
    suspend fun requestAsync(
        service: String?,
        parameters: Map<String, Any>,
        targetNodeId: String?
    ) {
        // No channel or timer is registered here, so handleResponse treats any reply to this ID as
        // stale and drops it.
        val correlationId = generateCorrelationId(service)
        val request = RequestMessage(
            correlationId = correlationId,
            service = service,
            parameters = parameters,
            requesterId = deviceId
        )

        sendRequest(request, targetNodeId)
        _requestFlow.tryEmit(RequestEvent.Sent(correlationId, service, targetNodeId))
    }

    /**
     * Send request message over network.
     */
    private suspend fun sendRequest(request: RequestMessage, targetNodeId: String?) {
        // Serializes first, then wraps the bytes in a Packet addressed to targetNodeId.
        val messageBytes = serializeRequest(request)
        sendNetworkMessage(messageBytes, targetNodeId)
    }

    /**
     * Schedule timeout for a request.
     */
    private fun scheduleTimeout(correlationId: String, timeoutMs: Long): Job {
        // Launched in the class scope rather than the caller's, so it keeps running after request
        // returns unless it is cancelled through timeoutJobs.
        return scope.launch {
            delay(timeoutMs)

            // Check if still pending
            val channel = pendingRequests[correlationId]
            // A missing entry means the request already finished and was cleaned up, so nothing is
            // sent.
            if (channel != null) {
                // Send timeout error
                val timeoutResponse = ResponseMessage.error(
                    correlationId = correlationId,
                    errorCode = "TIMEOUT",
                    errorMessage = "Request timeout after ${timeoutMs}ms"
                )
                // trySend does not suspend; it fails without error when the one-slot channel
                // already holds a reply or is closed.
                channel.trySend(timeoutResponse)
                _requestFlow.tryEmit(RequestEvent.Timeout(correlationId))
            }
        }
    }

    /**
     * Register a service handler.
     */
    fun registerHandler(service: String?, handler: (RequestMessage) -> ResponseMessage) {
        // A null name is stored under the empty-string key, because ConcurrentHashMap rejects null
        // keys; registering the same name again replaces the earlier handler.
        handlers[service ?: ""] = handler
    }

    /**
     * Unregister a service handler.
     */
    fun unregisterHandler(service: String?) {
        handlers.remove(service)
    }

    /**
     * Check if service has handler.
     */
    fun hasHandler(service: String?): Boolean {
        return handlers.containsKey(service)
    }

    /**
     * Get all registered services.
     */
    fun getRegisteredServices(): Set<String> {
        // Copies the keys so the caller's set does not change as handlers are added or removed
        // later.
        return handlers.keys.toSet()
    }

    /**
     * Handle incoming request message.
     */
    private suspend fun handleRequest(request: RequestMessage, requesterId: String?) {
        // requesterId is the packet source passed in by handleIncomingMessage, not the requesterId
        // field inside the request.
        _requestFlow.tryEmit(RequestEvent.Received(request.correlationId, request.service, requesterId))

        // Find handler
        val handler = handlers[request.service]

        // Three outcomes: the handler's own reply with IDs overwritten, HANDLER_ERROR if it
        // throws, or SERVICE_NOT_FOUND if no handler exists; in each case exactly one response is
        // sent back.
        val response = if (handler != null) {
            // Only Exception is caught, so Errors thrown by a handler propagate out of
            // handleIncomingMessage and no response is sent.
            try {
                // Execute handler
                val result = handler(request)

                // Override responder ID
                when (result) {
                    is ResponseMessage.Success -> result.copy(
                        correlationId = request.correlationId,
                        responderId = deviceId
                    )
                    is ResponseMessage.Error -> result.copy(
                        correlationId = request.correlationId,
                        responderId = deviceId
                    )
                }
            } catch (e: Exception) {
                // Handler error
                ResponseMessage.error(
                    correlationId = request.correlationId,
                    errorCode = "HANDLER_ERROR",
                    errorMessage = "Handler failed: ${e.message}",
                    responderId = deviceId
                )
            }
        } else {
            // Service not found
            ResponseMessage.error(
                correlationId = request.correlationId,
                errorCode = "SERVICE_NOT_FOUND",
                errorMessage = "Service not found: ${request.service}",
                responderId = deviceId
            )
        }

        // Send response
        sendResponse(response, requesterId)
        // Emitted after sendResponse returns, so it follows the router accepting the packet.
        _requestFlow.tryEmit(RequestEvent.ResponseSent(request.correlationId))
    }

    /**
     * Send response message over network.
     */
    private suspend fun sendResponse(response: ResponseMessage, requesterId: String?) {
        // The reply is addressed to the requester, reusing the same Packet construction as
        // requests.
        val messageBytes = serializeResponse(response)
        sendNetworkMessage(messageBytes, requesterId)
    }

    /**
     * Handle incoming message from network.
     * Dispatches to request handler or response handler based on message type.
     */
    suspend fun handleIncomingMessage(packet: Packet) {
        // The type byte decides the route: REQUEST is answered locally, RESPONSE completes a
        // waiting request call.
        when (deserializeMessageType(packet.payload)) {
            MessageType.REQUEST -> {
                val request = deserializeRequest(packet.payload)
                // The reply goes to packet.source, the node the packet came from.
                handleRequest(request, packet.source)
            }
            MessageType.RESPONSE -> {
                val response = deserializeResponse(packet.payload)
                handleResponse(response)
            }
        }
    }

    /**
     * Handle response message.
     */
    private suspend fun handleResponse(response: ResponseMessage) {
        // Looked up by the echoed correlation ID; a reply whose request already finished finds
        // nothing here.
        val channel = pendingRequests[response.correlationId]
        // The timer is cancelled before delivery so it cannot put a TIMEOUT error into the same
        // channel after the real reply.
        if (channel != null) {
            // Cancel timeout
            timeoutJobs.remove(response.correlationId)?.cancel()

            // Send response to waiting request
            channel.send(response)
        }
        // Ignore if no pending request (stale response)
    }

    /**
     * Send message over network.
     */
    private suspend fun sendNetworkMessage(messageBytes: ByteArray, targetNodeId: String?) {
        onSend?.let { return it(messageBytes, targetNodeId ?: "") }
        // source is this node's deviceId so the remote side can route its reply back; the Router
        // decides the path.
        val packet = Packet(
            source = deviceId,
            destination = targetNodeId,
            ttl = 10,
            payload = messageBytes
        )

        // Route through network
        router.route(packet)
    }

    /**
     * Generate correlation ID.
     */
    private fun generateCorrelationId(service: String?): String {
        // Combines device, service, millisecond time and a random UUID (parallel requests to one
        // service, as a DHT lookup sends, fall in the same millisecond), then hashes the result.
        val timestamp = System.currentTimeMillis()
        val input = "$deviceId-$service-$timestamp-${java.util.UUID.randomUUID()}"
        val hash = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // The first 16 bytes of the 32-byte SHA-256 digest become 32 hex characters, so an ID is
        // "req-" plus 32 characters, 36 in all.
        return "req-" + hash.take(16).joinToString("") { "%02x".format(it) }
    }

    /**
     * Get statistics.
     */
    fun getStats(): Map<String, Any> {
        // A snapshot taken from live concurrent maps, so the counts may already be stale when
        // read.
        return mapOf(
            "registeredHandlers" to handlers.size,
            "pendingRequests" to pendingRequests.size,
            "services" to handlers.keys.toList()
        )
    }

    /**
     * Clear all pending requests.
     */
    fun clearPendingRequests() {
        // Closing the channels first makes every suspended request call fail in receive instead of
        // waiting for its timeout.
        pendingRequests.values.forEach { it.close() }
        pendingRequests.clear()
        timeoutJobs.values.forEach { it.cancel() }
        timeoutJobs.clear()
    }

    /**
     * Shutdown and cleanup.
     */
    fun shutdown() {
        // Cancelling the scope stops all timeout jobs; request calls run in their callers'
        // contexts and end through the channel closing in clearPendingRequests.
        scope.cancel()
        clearPendingRequests()
        handlers.clear()
    }

    /**
     * Serialize request message: a MessageType byte, then the fields with DataOutputStream.
     */
    private fun serializeRequest(request: RequestMessage): ByteArray = encode(MessageType.REQUEST) {
        writeUTF(request.correlationId ?: ""); writeUTF(request.service ?: ""); writeUTF(request.requesterId ?: "")
        writeLong(request.timestamp); writeValue(request.parameters)
    }

    /**
     * Deserialize request message.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deserializeRequest(bytes: ByteArray): RequestMessage = fields(bytes).run {
        RequestMessage(readUTF(), readUTF(), requesterId = readUTF(), timestamp = readLong(), parameters = readValue() as Map<String, Any>)
    }

    /**
     * Serialize response message: a 0 (Success) or 1 (Error) byte after the type.
     */
    private fun serializeResponse(response: ResponseMessage): ByteArray = encode(MessageType.RESPONSE) {
        writeUTF(response.correlationId ?: "")
        when (response) {
            is ResponseMessage.Success -> { writeByte(0); writeValue(response.result); writeUTF(response.responderId ?: "") }
            is ResponseMessage.Error -> {
                writeByte(1); writeUTF(response.errorCode ?: ""); writeUTF(response.errorMessage ?: ""); writeUTF(response.responderId ?: "")
            }
        }
    }

    /**
     * Deserialize response message.
     */
    @Suppress("UNCHECKED_CAST")
    private fun deserializeResponse(bytes: ByteArray): ResponseMessage = fields(bytes).run {
        val correlationId = readUTF()
        if (readByte().toInt() == 0) ResponseMessage.success(correlationId, readValue() as Map<String, Any>, readUTF())
        else ResponseMessage.error(correlationId, readUTF(), readUTF(), readUTF())
    }

    /**
     * Determine message type from bytes.
     */
    private fun deserializeMessageType(bytes: ByteArray): MessageType = MessageType.entries[bytes[0].toInt()]

    private fun encode(type: MessageType, write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type.ordinal); write() } }.toByteArray()

    private fun fields(bytes: ByteArray): DataInputStream = DataInputStream(ByteArrayInputStream(bytes, 1, bytes.size - 1))

    /**
     * Parameter and result values: a tag byte, then String, Boolean, Int, Long, other Number (as
     * Double), ByteArray, List or Map; anything else is sent as its toString().
     */
    private fun DataOutputStream.writeValue(value: Any?) {
        when (value) {
            is Boolean -> { writeByte(1); writeBoolean(value) }
            is Int -> { writeByte(2); writeInt(value) }
            is Long -> { writeByte(3); writeLong(value) }
            is Number -> { writeByte(4); writeDouble(value.toDouble()) }
            is ByteArray -> { writeByte(5); writeInt(value.size); write(value) }
            is List<*> -> { writeByte(6); writeInt(value.size); value.forEach { writeValue(it) } }
            is Map<*, *> -> { writeByte(7); writeInt(value.size); value.forEach { (k, v) -> writeUTF(k.toString()); writeValue(v) } }
            else -> { writeByte(0); writeUTF(value.toString()) }
        }
    }

    private fun DataInputStream.readValue(): Any = when (readByte().toInt()) {
        1 -> readBoolean()
        2 -> readInt()
        3 -> readLong()
        4 -> readDouble()
        5 -> ByteArray(readCount()).also { readFully(it) }
        6 -> List(readCount()) { readValue() }
        7 -> (1..readCount()).associate { readUTF() to readValue() }
        else -> readUTF()
    }

    /** A length or element count; one below zero or above the bytes left is refused as EOFException. */
    private fun DataInputStream.readCount(): Int = readInt().also { if (it !in 0..available()) throw EOFException() }

    /**
     * Message type enum.
     */
    private enum class MessageType {
        /**
         * Only used to pick a branch in handleIncomingMessage.
         */
        REQUEST, RESPONSE
    }
}
