package pro.fenmeto.meshed.routing.gossip

/**
 * Statistics for anti-entropy manager.
 *
 * @property pendingPullCount Number of pending pull requests
 * @property totalRequestedMessages Total messages being requested across all pulls
 * @property oldestPullAgeMs Age of oldest pending pull in milliseconds
 */
data class AntiEntropyStatistics(
    val pendingPullCount: Int,
    val totalRequestedMessages: Int,
    val oldestPullAgeMs: Long
)
