/*
 * Snapshot of retransmission counters plus the number of messages still pending.
 */
package pro.fenmeto.meshed.protocol.rsp

data class RetransmissionMetrics(
    val totalRetransmissions: Int,
    val totalExpired: Int,
    val totalFailed: Int,
    val pendingCount: Int
)
