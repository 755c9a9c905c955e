/*
 * Runs correlated request/response messaging over a caller-supplied send callback. Outgoing
 * requests are encoded, handed to onSend and kept as pending entries until one of four things
 * settles them: a RESPONSE or ERROR with a matching correlationId arrives through processIncoming,
 * a timer fires, the caller cancels, or the sweep removes them. Incoming REQUEST messages
 * addressed to this deviceId are routed by service name to registered handlers, whose result or
 * exception is sent back. One Mutex guards both maps and the shared counter, and every settling
 * path removes its entry under that lock first.
 */
package pro.fenmeto.meshed.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client for RPC-style request-response communication in a mesh network.
 *
 * This client allows sending requests to specific devices and receiving
 * responses with timeout support and correlation IDs.
 */
class RequestResponseClient(
    private val deviceId: String?,
    private val defaultTimeoutMs: Long = 30_000L,
    private val maxPendingRequests: Int = 100,
    private val onSend: (ByteArray, String) -> Unit
) {
    /**
     * Not reentrant, so code already holding it must use the Internal variant or release it before
     * calling anything that locks again.
     */
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed timer or sweep coroutine from cancelling the others; dispose
     * cancels this scope, which stops them all.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Keyed by request id; an entry stays here from send until exactly one of response, timeout,
     * cancellation or sweep removes it.
     */
    private val pendingRequests = mutableMapOf<String, PendingRequest>()
    /**
     * Handlers receive the requester's source id (empty string when absent) and the request
     * payload, and return the response payload.
     */
    private val serviceHandlers = mutableMapOf<String, suspend (String, ByteArray) -> ByteArray>()

    /**
     * Shared by request, response and error ids, so numbers interleave: after "A-req-1" the next
     * reply this client sends is "A-resp-2".
     */
    private var requestCounter = 0

    // Cleanup job
    private var cleanupJob: Job? = null

    init {
        // Start periodic cleanup of expired requests
        cleanupJob = scope.launch {
            while (isActive) {
                // The sweep period is fixed at 5000 ms regardless of per-request timeouts and
                // backs up the per-request timers.
                delay(5000L)
                cleanupExpiredRequests()
            }
        }
    }

    /**
     * Blocks until it holds the mutex; once the scope is cancelled, no timer or cancellation coroutine
     * launched on it will run, so entries still pending are failed here with Disposed.
     */
    fun dispose() {
        cleanupJob?.cancel()
        scope.cancel()
        // Fail all pending requests
        runBlocking {
            mutex.withLock {
                pendingRequests.values.forEach { pending ->
                    pending.fail(RequestResponseError.Disposed)
                }
                pendingRequests.clear()
            }
        }
    }

    /**
     * Register a service handler for incoming requests.
     * A null service name is ignored.
     */
    suspend fun registerService(
        service: String?,
        handler: suspend (String, ByteArray) -> ByteArray
    ) {
        mutex.withLock {
            if (service != null) {
                serviceHandlers[service] = handler
            }
        }
    }

    /**
     * Unregister a service handler.
     *
     * @return The removed handler, or null if none was registered
     */
    suspend fun unregisterService(service: String?): (suspend (String, ByteArray) -> ByteArray)? {
        // A null key finds nothing and returns null, since registerService never stores under
        // null.
        return mutex.withLock {
            serviceHandlers.remove(service)
        }
    }

    /**
     * Send a request and wait for a response.
     *
     * @param destination Target device ID
     * @param service Service name to invoke
     * @param data Request payload
     * @param timeoutMs Request timeout (null to use default)
     * @return Response message
     * @throws RequestResponseError if the request fails or times out
     */
    suspend fun request(
        destination: String?,
        service: String?,
        data: ByteArray,
        timeoutMs: Long? = null
    ): RequestMessage {
        // The lock covers registering and sending the request; it is released before waiting for the response
        mutex.lock()
        // Tracks whether this call still owns the mutex, so finally unlocks exactly once whether a
        // throw comes before or after the continuation block releases it.
        var locked = true
        try {
            // When full, expired entries are swept first and the request is rejected only if the
            // map is still at the limit; with a limit of 100 and 3 expired entries, 97 remain and
            // the request proceeds.
            if (pendingRequests.size >= maxPendingRequests) {
                cleanupExpiredRequestsInternal()
                if (pendingRequests.size >= maxPendingRequests) {
                    throw RequestResponseError.TooManyPendingRequests
                }
            }

            val timeout = timeoutMs ?: defaultTimeoutMs

            // With deviceId "A" and the counter at 4 this yields "A-req-5"; a null deviceId is
            // rendered as "null" by the string template.
            val requestId = "$deviceId-req-${++requestCounter}"
            // The ttl carries the timeout narrowed to Int, so 30_000 ms becomes 30000.
            val requestMessage = RequestMessage(
                id = requestId,
                type = RequestType.REQUEST,
                correlationId = null,
                source = deviceId,
                destination = destination,
                service = service,
                data = data,
                timestamp = System.currentTimeMillis(),
                ttlMs = timeout.toInt()
            )

            // The block runs synchronously before the coroutine suspends, so the entry is
            // registered and sent while the lock is still held.
            return suspendCancellableCoroutine { continuation ->
                val pending = PendingRequest(
                    id = requestId,
                    destination = destination,
                    service = service,
                    sentAt = System.currentTimeMillis(),
                    timeout = timeout,
                    continuation = continuation
                )

                // Stored before onSend so that a reply arriving during the send finds its entry
                // once it gets the lock.
                pendingRequests[requestId] = pending

                // Send request
                try {
                    val encoded = requestMessage.encode()
                    // A null destination is passed to the transport as an empty string.
                    onSend(encoded, destination ?: "")
                } catch (e: Exception) {
                    pendingRequests.remove(requestId)
                    throw e
                }

                // Start timeout timer
                scope.launch {
                    // handleTimeout only fails the entry if it is still in the map, so a timer
                    // that outlives a completed request does nothing.
                    delay(timeout)
                    handleTimeout(requestId)
                }

                // Handle cancellation
                continuation.invokeOnCancellation {
                    // The cancellation handler cannot suspend, so acquiring the mutex is moved
                    // into a new coroutine.
                    scope.launch {
                        handleCancellation(requestId)
                    }
                }

                // Released before suspending so responses, timers and other callers can take the
                // lock while this caller waits.
                mutex.unlock()
                locked = false
            }
        } finally {
            if (locked) {
                mutex.unlock()
            }
        }
    }

    /**
     * Handle a request timeout.
     */
    private suspend fun handleTimeout(requestId: String) {
        mutex.withLock {
            // Whichever of timeout, sweep, cancel or response removes the entry first settles it;
            // later attempts get null and do nothing.
            pendingRequests.remove(requestId)?.let { pending ->
                pending.status = RequestStatus.TIMEOUT
                pending.fail(RequestResponseError.Timeout(pending.timeout))
            }
        }
    }

    /**
     * Handle request cancellation.
     */
    private suspend fun handleCancellation(requestId: String) {
        mutex.withLock {
            pendingRequests.remove(requestId)?.let { pending ->
                pending.status = RequestStatus.CANCELLED
                pending.fail(RequestResponseError.Cancelled)
            }
        }
    }

    /**
     * Process incoming request or response message.
     * This should be called when receiving a message from the transport layer.
     */
    suspend fun processIncoming(data: ByteArray, senderId: String?) {
        // Undecodable data is dropped silently, and so are expired messages below.
        val message = RequestMessage.decode(data) ?: return

        if (message.isExpired()) {
            return
        }

        when (message.type) {
            RequestType.REQUEST -> handleRequest(message)
            // ERROR goes through the same correlation lookup as RESPONSE and is turned into a
            // ServerError there.
            RequestType.RESPONSE, RequestType.ERROR -> handleResponse(message)
            RequestType.ACK -> {
                // Acknowledgments are ignored
            }
        }
    }

    /**
     * Handle an incoming request.
     */
    private suspend fun handleRequest(request: RequestMessage) {
        // Only process requests directed to us
        if (request.destination != deviceId) {
            return
        }

        // Only the lookup is locked; the handler runs outside the lock because sendResponse and
        // sendError take the mutex themselves and a handler may call back into this client.
        val handler = mutex.withLock {
            serviceHandlers[request.service]
        }

        if (handler != null) {
            try {
                val responseData = handler(request.source ?: "", request.data)

                sendResponse(request, responseData)
            } catch (e: Exception) {
                // A handler exception becomes an ERROR reply carrying its message, or "Unknown
                // error" when the message is null.
                sendError(request, e.message ?: "Unknown error")
            }
        } else {
            // Send error response
            sendError(request, "Service not found: ${request.service}")
        }
    }

    /**
     * Handle an incoming response.
     */
    private suspend fun handleResponse(response: RequestMessage) {
        mutex.withLock {
            // Responses with no correlationId, or whose id is no longer pending, settle nothing
            // and are dropped.
            val pending = response.correlationId?.let { requestId ->
                pendingRequests.remove(requestId)
            }

            if (pending != null) {
                if (response.type == RequestType.ERROR) {
                    pending.status = RequestStatus.ERROR
                    // The error text is the payload decoded as UTF-8, matching the toByteArray
                    // encoding used in sendError.
                    val errorMessage = String(response.data)
                    pending.fail(RequestResponseError.ServerError(errorMessage))
                } else {
                    pending.status = RequestStatus.COMPLETED
                    pending.complete(response)
                }
            }
            // If no pending request found, it may have timed out or been cancelled
        }
    }

    /**
     * Send a response to a request.
     */
    private suspend fun sendResponse(request: RequestMessage, data: ByteArray) {
        mutex.withLock {
            // Uses the same counter as requests, so ids of every kind stay distinct within one
            // client.
            val responseId = "$deviceId-resp-${++requestCounter}"
            val response = RequestMessage(
                id = responseId,
                type = RequestType.RESPONSE,
                correlationId = request.id,
                source = deviceId,
                destination = request.source,
                service = request.service,
                data = data,
                timestamp = System.currentTimeMillis()
            )

            val encoded = response.encode()
            // Replies go to the request's source, or to an empty destination when the source is
            // null.
            onSend(encoded, request.source ?: "")
        }
    }

    /**
     * Send an error response.
     */
    private suspend fun sendError(request: RequestMessage, error: String?) {
        mutex.withLock {
            val responseId = "$deviceId-err-${++requestCounter}"
            val errorResponse = RequestMessage(
                id = responseId,
                type = RequestType.ERROR,
                correlationId = request.id,
                source = deviceId,
                destination = request.source,
                service = request.service,
                data = (error ?: "").toByteArray(),
                timestamp = System.currentTimeMillis()
            )

            val encoded = errorResponse.encode()
            onSend(encoded, request.source ?: "")
        }
    }

    /**
     * Clean up expired requests.
     */
    private suspend fun cleanupExpiredRequests() {
        mutex.withLock {
            cleanupExpiredRequestsInternal()
        }
    }

    /**
     * The caller must already hold the mutex; request calls this directly because it has locked
     * already.
     */
    private fun cleanupExpiredRequestsInternal() {
        // filter copies the matches into a new map, so removing from pendingRequests while
        // iterating that copy does not disturb the iteration.
        val expired = pendingRequests.filter { (_, request) ->
            request.isExpired
        }

        expired.forEach { (requestId, request) ->
            pendingRequests.remove(requestId)
            request.status = RequestStatus.TIMEOUT
            request.fail(RequestResponseError.Timeout(request.timeout))
        }
    }

    /**
     * Cancel a pending request.
     *
     * @param requestId Request ID to cancel
     */
    suspend fun cancelRequest(requestId: String?) {
        mutex.withLock {
            // An unknown or null id is a no-op.
            pendingRequests.remove(requestId)?.let { pending ->
                pending.status = RequestStatus.CANCELLED
                pending.fail(RequestResponseError.Cancelled)
            }
        }
    }

    /**
     * Get number of pending requests.
     */
    fun getPendingRequestCount(): Int = pendingRequests.size

    /**
     * Get all registered services.
     */
    suspend fun getRegisteredServices(): List<String> {
        return mutex.withLock {
            // Returns a copied list, so later registrations do not change what the caller holds.
            serviceHandlers.keys.toList()
        }
    }
}
