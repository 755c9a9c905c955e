/*
 * Holds mutable TCP-style congestion-control variables: a fractional window, the slow-start
 * threshold, RTT estimates, timeout and the current phase. The effective window truncates cwnd, so
 * 2.7 allows 2 messages and 0.4 still allows 1.
 */
package pro.fenmeto.meshed.protocol.rsp

/**
 * Congestion control state
 */
data class CongestionState(
    var state: StateType = StateType.SLOW_START,
    var cwnd: Float = 2f,              // Congestion window size (start small)
    var ssthresh: Float = 64f,         // Slow start threshold
    var rtt: Long = 100L,              // Round-trip time
    var rttvar: Long = 50L,            // RTT variance
    var rto: Long = 200L,              // Retransmission timeout
    var duplicateAcks: Int = 0,        // Count of duplicate ACKs
    var lastCongestionEvent: Long = 0L // When last congestion event occurred
) {
    /**
     * Nothing in this class changes state; transitions happen wherever the field is assigned.
     */
    enum class StateType {
        SLOW_START,
        CONGESTION_AVOIDANCE,
        FAST_RECOVERY,
        RTO
    }

    /**
     * Effective window size (cwnd rounded down, at least 1)
     */
    fun getEffectiveWindowSize(): Int = cwnd.toInt().coerceAtLeast(1)
}
