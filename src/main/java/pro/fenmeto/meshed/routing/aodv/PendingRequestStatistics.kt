package pro.fenmeto.meshed.routing.aodv

/**
 * Statistics about pending route requests.
 *
 * Provides insights into route discovery health and can be used for:
 * - Monitoring network behavior and performance
 * - Debugging slow route discovery
 * - Tuning timeout and retry parameters
 *
 * @property totalPending Total number of pending requests
 * @property byRetryCount Distribution of requests by retry count (0, 1, 2, ...)
 * @property averageWaitTimeMs Average time waiting for RREP across all pending requests
 * @property oldestWaitTimeMs Longest time any request has been waiting
 */
data class PendingRequestStatistics(
    val totalPending: Int,
    val byRetryCount: Map<Int, Int>,
    val averageWaitTimeMs: Long,
    val oldestWaitTimeMs: Long
)
