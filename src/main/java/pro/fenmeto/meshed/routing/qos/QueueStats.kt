package pro.fenmeto.meshed.routing.qos

/**
 * Queue statistics
 */
data class QueueStats(
    val size: Int,
    val expiredCount: Int,
    val oldestPacketAgeMs: Long
)
