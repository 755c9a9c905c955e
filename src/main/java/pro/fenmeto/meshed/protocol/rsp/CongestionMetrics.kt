package pro.fenmeto.meshed.protocol.rsp

/**
 * Holds congestion-control values as read-only fields, mirroring CongestionState without rttvar or
 * lastCongestionEvent.
 */
data class CongestionMetrics(
    val cwnd: Float,
    val ssthresh: Float,
    val rtt: Long,
    val rto: Long,
    val state: CongestionState.StateType,
    val duplicateAcks: Int
)
