/*
 * Tracks outstanding route requests by destination, recording each one's request ID, last send
 * time and retry count. add records a fresh entry and evicts the oldest when the map is full.
 * remove, isPending and getPending let callers end or query a discovery. A periodic caller drives
 * processTimeouts and supplies a generator for replacement requests. Expired entries are resent
 * through onRetryRreq until the retry limit, then dropped and reported through onDiscoveryFailed
 * and the returned list. Set the callbacks before requests are added, or retries and failures go
 * unsignalled.
 */
package pro.fenmeto.meshed.routing.aodv

import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages pending route requests and their timeout/retry logic.
 *
 * When a RREQ is sent, it's tracked here until either:
 * - A route is discovered (remove from pending)
 * - The request times out (retry)
 * - Max retries exceeded (give up)
 *
 * Thread-safe using ConcurrentHashMap.
 */
class PendingRequestTracker(
    private val rreqTimeoutMs: Long = DEFAULT_RREQ_TIMEOUT_MS,
    private val maxRreqRetries: Int = DEFAULT_MAX_RREQ_RETRIES,
    private val maxPendingRreqs: Int = DEFAULT_MAX_PENDING_RREQS
) {

    companion object {
        /**
         * With the defaults, an entry expires 2000 ms after its last send. Three resends follow
         * the original, so a destination is given up only after its fourth expiry, no sooner than
         * about 8000 ms after the first add.
         */
        private const val DEFAULT_RREQ_TIMEOUT_MS = 2000L
        private const val DEFAULT_MAX_RREQ_RETRIES = 3
        private const val DEFAULT_MAX_PENDING_RREQS = 100
    }

    /**
     * Keyed by destination, so a second add for the same destination replaces the earlier entry
     * and resets its retry count to zero.
     */
    private val pendingRreqs = ConcurrentHashMap<String, PendingRreq>()

    /**
     * Callback to retry a RREQ.
     */
    var onRetryRreq: ((destination: String, rreq: RreqPacket) -> Unit)? = null

    /**
     * Callback when route discovery fails.
     */
    var onDiscoveryFailed: ((destination: String, reason: String) -> Unit)? = null

    /**
     * Add a pending RREQ for tracking.
     *
     * @param destination Destination being searched for
     * @param rreqId RREQ ID
     */
    fun add(destination: String?, rreqId: Int) {
        // A null destination is ignored and nothing is stored.
        val dest = destination ?: return
        // The check runs before insertion, so at capacity an eviction happens only when this
        // destination is not already present.
        if (pendingRreqs.size >= maxPendingRreqs && !pendingRreqs.containsKey(dest)) {
            evictOldest()
        }
        pendingRreqs[dest] = PendingRreq(
            rreqId = rreqId,
            destination = destination,
            timestamp = System.currentTimeMillis(),
            retries = 0
        )
        MeshLogger.d("AODV: Added pending RREQ for $destination (ID: $rreqId)")
    }

    /**
     * Remove a pending RREQ (route found or discovery failed).
     *
     * @param destination Destination
     * @return true if removed
     */
    fun remove(destination: String?): Boolean {
        val removed = pendingRreqs.remove(destination)
        if (removed != null) {
            MeshLogger.d("AODV: Removed pending RREQ for $destination (route found)")
            return true
        }
        return false
    }

    /**
     * Check if a destination has a pending RREQ.
     */
    fun isPending(destination: String?): Boolean {
        return pendingRreqs.containsKey(destination)
    }

    fun getPending(destination: String?): PendingRreq? {
        return pendingRreqs[destination]
    }

    fun getPendingDestinations(): List<String> {
        return pendingRreqs.keys.toList()
    }

    fun clear() {
        pendingRreqs.clear()
    }

    val pendingCount: Int
        get() = pendingRreqs.size

    /**
     * Process timeouts and retry/fail as needed.
     *
     * @param rreqGenerator Function to generate a new RREQ for retry
     * @return List of destinations that failed (exceeded max retries)
     */
    fun processTimeouts(rreqGenerator: (destination: String) -> RreqPacket): List<String> {
        val now = System.currentTimeMillis()
        val failedDestinations = mutableListOf<String>()

        // Iterate and process timeouts
        pendingRreqs.entries.removeIf { (destination, pending) ->
            val elapsed = now - pending.timestamp

            // An entry is retried or failed only when strictly more than rreqTimeoutMs has
            // elapsed. Exactly at the limit it waits another round.
            if (elapsed <= rreqTimeoutMs) {
                return@removeIf false // Not timed out yet
            }

            // retries counts resends already made. With a limit of 3, attempts 1 to 3 are resent
            // and the entry is failed at the next expiry.
            if (pending.retries < maxRreqRetries) {
                // Retry the RREQ
                val rreq = rreqGenerator(destination)
                // Restarts the timeout clock from now and stores the ID of the newly generated
                // request in place of the previous one.
                pendingRreqs[destination] = pending.copy(
                    rreqId = rreq.rreqId,
                    timestamp = now,
                    retries = pending.retries + 1
                )
                MeshLogger.d("AODV: Retrying RREQ for $destination (attempt ${pending.retries + 1}/$maxRreqRetries)")
                // Runs after the entry is updated, so isPending still reports true inside the
                // callback.
                onRetryRreq?.invoke(destination, rreq)
                false // Keep in pending
            } else {
                // Max retries exceeded, give up
                failedDestinations.add(destination)
                MeshLogger.w("AODV: Route discovery failed for $destination after $maxRreqRetries retries")
                // A failed destination is reported both here and in the returned list.
                onDiscoveryFailed?.invoke(destination, "Max retries exceeded")
                true // Remove from pending
            }
        }

        return failedDestinations
    }

    /**
     * Evict the oldest pending RREQ.
     */
    private fun evictOldest() {
        // Timestamps are refreshed on each retry, so this picks the entry sent least recently, not
        // necessarily the first added. An empty map yields null and nothing is evicted.
        val oldest = pendingRreqs.entries.minByOrNull { it.value.timestamp }
        oldest?.let {
            pendingRreqs.remove(it.key)
            MeshLogger.w("AODV: Evicted oldest pending RREQ for ${it.key} (limit reached)")
            // Evicted destinations reach onDiscoveryFailed but never appear in a processTimeouts
            // result.
            onDiscoveryFailed?.invoke(it.key, "Evicted due to limit")
        }
    }

    /**
     * Get statistics for monitoring.
     */
    fun getStatistics(): PendingRequestStatistics {
        val now = System.currentTimeMillis()
        val byRetries = mutableMapOf<Int, Int>()
        var totalWaitTime = 0L
        var oldestWaitTime = 0L

        for (pending in pendingRreqs.values) {
            val waitTime = now - pending.timestamp
            totalWaitTime += waitTime
            oldestWaitTime = maxOf(oldestWaitTime, waitTime)
            // Counts entries per retry count. For example, two fresh entries and one retried once
            // give {0=2, 1=1}.
            byRetries[pending.retries] = byRetries.getOrDefault(pending.retries, 0) + 1
        }

        // The average uses integer division and is 0 when nothing is pending.
        return PendingRequestStatistics(
            totalPending = pendingRreqs.size,
            byRetryCount = byRetries,
            averageWaitTimeMs = if (pendingRreqs.isNotEmpty()) totalWaitTime / pendingRreqs.size else 0L,
            oldestWaitTimeMs = oldestWaitTime
        )
    }
}
