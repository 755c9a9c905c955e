/*
 * Keeps message caches in step by comparing ID summaries with a neighbour and tracking the pulls
 * that follow. antiEntropy diffs the two summaries into packets to push and IDs to ask for.
 * requestPull records a pending pull under a generated ID, and the two pull handlers serve from
 * and fill the shared MessageCache. A pending pull ends through completePullRequest or by age, and
 * the age sweep runs whenever the pending list or the statistics are read.
 */
package pro.fenmeto.meshed.routing.gossip

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import pro.fenmeto.meshed.core.Packet

/**
 * Manages anti-entropy protocol for GossipRouter.
 *
 * ## Overview
 * The anti-entropy manager implements a "pull-based" synchronization protocol:
 * 1. Compare message ID summaries with a neighbor
 * 2. Identify messages we're missing
 * 3. Track PULL requests for missing messages
 * 4. Respond to PULL requests with cached messages
 *
 * ## Efficiency
 * - Only exchange message IDs (cheap)
 * - Only pull missing messages (bandwidth efficient)
 *
 * @property messageCache Cache of messages for serving PULL requests
 * @property pullIntervalMs Pull interval; pending pulls expire after twice this value (default: 5 seconds)
 */
class AntiEntropyManager(
    private val messageCache: MessageCache,
    private val pullIntervalMs: Long = DEFAULT_PULL_INTERVAL_MS
) {

    companion object {
        /** Default pull interval */
        const val DEFAULT_PULL_INTERVAL_MS = 5_000L
    }

    /** Pending pull requests: map of requestId to PullRequest */
    private val pendingPullsById = ConcurrentHashMap<String, PullRequest>()

    /** Last millisecond value used in a request ID */
    private val lastRequestTime = AtomicLong(0L)

    /**
     * Perform anti-entropy with a neighbor.
     *
     * ## Algorithm
     * 1. Get our message summary
     * 2. Compare with their summary
     * 3. Identify messages we have that they don't
     * 4. Identify messages they have that we don't
     * 5. Return both lists for processing
     *
     * @param peerId ID of the neighbor
     * @param theirSummary Summary of messages they have
     * @return Anti-entropy result with messages to send and request
     */
    fun antiEntropy(
        peerId: String?,
        theirSummary: List<String>
    ): AntiEntropyResult {
        // Both sides become sets, so duplicate IDs in either summary collapse and order is lost.
        // Example: our {a, b, c} against their {b, d} yields a and c to send and d to request.
        val mySummary = messageCache.getMessageSummary().toSet()
        val theirSet = theirSummary.toSet()

        // Messages we have that they need
        val iHave = mySummary - theirSet

        // Messages they have that we need
        val iNeed = theirSet - mySummary

        // Get packets for messages we have
        val messagesToSend = iHave.mapNotNull { messageCache.getMessage(it) }

        // Any ID whose packet the cache does not return is dropped from the send list, so
        // messagesToSend can be shorter than the set difference.
        return AntiEntropyResult(
            messagesToSend = messagesToSend,
            messagesToRequest = iNeed.toList()
        )
    }

    /**
     * Initiate a PULL request for missing messages.
     *
     * @param peerId ID of the neighbor to request from
     * @param messageIds List of message IDs we're missing
     * @return Request ID for tracking
     */
    fun requestPull(peerId: String?, messageIds: List<String>): String {
        // The ID joins the peer ID, a fixed marker and the current millisecond time, moved past the
        // last value used if needed so each ID is distinct; a null peer appears as the text null.
        val requestId = "$peerId-pull-${lastRequestTime.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }}"
        pendingPullsById[requestId] = PullRequest(
            requestId,
            peerId,
            messageIds,
            System.currentTimeMillis()
        )
        return requestId
    }

    /**
     * Handle incoming PULL request.
     *
     * @param peerId ID of the peer making the request
     * @param requestedIds List of message IDs being requested
     * @return List of packets we have from the requested IDs
     */
    fun handlePullRequest(peerId: String?, requestedIds: List<String>): List<Packet> {
        // Answers without consulting pending pulls, so the request is served from the shared cache
        // whichever peer sent it.
        return messageCache.getMessages(requestedIds)
    }

    /**
     * Handle incoming PULL response.
     *
     * Caches each received packet under its generated message ID.
     *
     * @param peerId ID of the peer who sent the response
     * @param packets Packets received from peer
     */
    fun handlePullResponse(peerId: String?, packets: List<Packet>) {
        // Caching received packets does not clear the matching pending pull; that happens only
        // through completePullRequest or expiry. Each key is generated from the packet itself, not
        // taken from the requested IDs.
        packets.forEach { packet ->
            val messageId = messageCache.generateMessageId(packet)
            messageCache.cacheMessage(messageId, packet)
        }
    }

    /**
     * Get a pending pull request.
     *
     * @param requestId ID of the pull request
     * @return PullRequest if found
     */
    fun getPendingPull(requestId: String?): PullRequest? {
        return pendingPullsById[requestId]
    }

    /**
     * Complete a pull request.
     *
     * @param requestId ID of the request to complete
     * @return true if the request was pending
     */
    fun completePullRequest(requestId: String?): Boolean {
        return pendingPullsById.remove(requestId) != null
    }

    /**
     * Get all pending pull requests.
     *
     * @return List of active pull requests
     */
    fun getPendingPulls(): List<PullRequest> {
        // Sweeping first means expired pulls are never returned, even if no other call has cleaned
        // them yet.
        cleanupExpiredPulls()
        return pendingPullsById.values.toList()
    }

    /**
     * Remove expired pull requests.
     *
     * @return Number of requests removed
     */
    fun cleanupExpiredPulls(): Int {
        val now = System.currentTimeMillis()
        var removed = 0

        // A pull expires once its age strictly exceeds twice the interval: with the default 5000
        // ms, an age of 10001 ms is removed and an age of 10000 ms is kept.
        pendingPullsById.entries.removeIf { (_, req) ->
            val expired = (now - req.timestamp) > (pullIntervalMs * 2) // 2x interval
            if (expired) removed++
            expired
        }

        return removed
    }

    /**
     * Clear all pending pull requests.
     */
    fun clear() {
        pendingPullsById.clear()
    }

    /**
     * Get statistics.
     *
     * @return Manager statistics
     */
    fun getStatistics(): AntiEntropyStatistics {
        // Expired pulls are swept before counting, so the figures cover live requests only.
        cleanupExpiredPulls()

        val now = System.currentTimeMillis()
        val pulls = pendingPullsById.values.toList()
        // Counts requested IDs per pull, so an ID asked for in two pulls is counted twice.
        val totalRequestedMessages = pulls.sumOf { it.requestedIds.size }
        // With no pending pulls the age falls back to 0.
        val oldestPullAge = pulls.map { now - it.timestamp }.maxOrNull() ?: 0L

        return AntiEntropyStatistics(
            pendingPullCount = pendingPullsById.size,
            totalRequestedMessages = totalRequestedMessages,
            oldestPullAgeMs = oldestPullAge
        )
    }
}
