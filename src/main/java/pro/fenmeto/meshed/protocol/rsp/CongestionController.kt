/*
 * Tracks per-peer RSP congestion state: window size, slow-start threshold, smoothed RTT and
 * retransmission timeout. Senders read getEffectiveWindowSize and getRto, then report outcomes
 * through updateRtt, onAckReceived and onTimeout. Those calls move each peer between SLOW_START,
 * CONGESTION_AVOIDANCE, FAST_RECOVERY and RTO. All peer state sits in one map behind a single
 * coroutine Mutex that every public method takes, so the private handlers assume the lock is
 * already held. A peer's state is created on first use by any reading or updating call, and
 * changes are reported through the optional callbacks.
 */
package pro.fenmeto.meshed.protocol.rsp

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Controls congestion for RSP using TCP-like algorithms.
 *
 * Implements:
 * - Slow start: exponential growth of window
 * - Congestion avoidance: linear growth after threshold
 * - Fast retransmit: triple duplicate ACKs trigger immediate retransmit
 * - Fast recovery: maintain high transmission rate after packet loss
 * - RTO calculation: adaptive timeout based on RTT measurements
 */
class CongestionController(
    private val initialCwnd: Float = 2.0f,  // Congestion window
    private val initialSsthresh: Float = 64.0f,  // Slow-start threshold
    private val minRto: Long = 200L,  // Minimum RTO in ms
    private val maxRto: Long = 60000L  // Maximum RTO in ms
) {
    /**
     * Guards peerStates. The kotlinx Mutex is not reentrant, and the callbacks run while it is
     * held, so a callback must not wait on another call into this controller.
     */
    private val mutex = Mutex()

    // Per-peer congestion state
    private val peerStates = mutableMapOf<String, CongestionState>()

    var onCongestionEvent: ((String, CongestionEventType) -> Unit)? = null
    var onRttUpdate: ((String, Long, Long) -> Unit)? = null  // peer, srtt, rto

    /**
     * A null peer always gets a window of 1. Any other peer gets state created on first query.
     */
    suspend fun getEffectiveWindowSize(peer: String?): Int = mutex.withLock {
        if (peer == null) return@withLock 1
        val state = peerStates.getOrPut(peer) { createInitialState() }
        return@withLock state.getEffectiveWindowSize()
    }

    suspend fun getRto(peer: String?): Long = mutex.withLock {
        // Null peers fall back to the configured minimum timeout.
        if (peer == null) return@withLock minRto
        return@withLock peerStates.getOrPut(peer) { createInitialState() }.rto
    }

    /**
     * Update RTT measurement for a peer and adjust RTO accordingly.
     */
    suspend fun updateRtt(peer: String?, rttSampleMs: Long): Unit = mutex.withLock {
        if (peer == null) return@withLock
        // New peers start from rtt 100 and rttvar 50, so even their first sample goes through the
        // smoothing branch.
        val state = peerStates.getOrPut(peer) { createInitialState() }

        // Smoothed RTT (SRTT) - exponential weighted moving average
        if (state.rtt == 0L) {
            state.rtt = rttSampleMs
            state.rttvar = rttSampleMs / 2
        } else {
            // RTTVAR gain = 1/4, SRTT gain = 1/8
            val diff = abs(rttSampleMs - state.rtt)
            // Example with the defaults and a 180 ms sample: diff 80, rttvar (150+80)/4 = 57 and
            // rtt (700+180)/8 = 110, all in integer division. The RTO is then 110 + 228 = 338.
            state.rttvar = (3 * state.rttvar + diff) / 4
            state.rtt = (7 * state.rtt + rttSampleMs) / 8
        }

        // Calculate RTO = SRTT + max(G, K*RTTVAR)
        // With K=4 and G=0 (granularity)
        state.rto = (state.rtt + 4 * state.rttvar).coerceIn(minRto, maxRto)

        onRttUpdate?.invoke(peer, state.rtt, state.rto)
    }

    /**
     * Called when an ACK is received from a peer.
     */
    suspend fun onAckReceived(peer: String?, isNewAck: Boolean = true): Unit = mutex.withLock {
        if (peer == null) return@withLock
        val state = peerStates.getOrPut(peer) { createInitialState() }

        // Only a new ACK clears the duplicate counter, so three duplicates must arrive with no new
        // ACK between them.
        if (isNewAck) {
            // Reset duplicate ACK counter on new ACK
            state.duplicateAcks = 0

            handleNewAck(state, peer)
        } else {
            // Duplicate ACK
            handleDuplicateAck(state, peer)
        }
    }

    private fun handleNewAck(state: CongestionState, peer: String) {
        when (state.state) {
            CongestionState.StateType.SLOW_START -> {
                // Slow start: increase window by 1 MSS per ACK
                state.cwnd += 1.0f
                // With the defaults, cwnd grows from 2 and reaches ssthresh 64 after 62 new ACKs,
                // which emits SLOW_START_EXIT once.
                if (state.cwnd >= state.ssthresh) {
                    state.state = CongestionState.StateType.CONGESTION_AVOIDANCE
                    onCongestionEvent?.invoke(peer, CongestionEventType.SLOW_START_EXIT)
                }
                onCongestionEvent?.invoke(peer, CongestionEventType.WINDOW_INCREASE)
            }

            CongestionState.StateType.CONGESTION_AVOIDANCE -> {
                // Congestion avoidance: increase by MSS * MSS / cwnd
                state.cwnd += 1.0f / state.cwnd
                onCongestionEvent?.invoke(peer, CongestionEventType.WINDOW_INCREASE)
            }

            CongestionState.StateType.FAST_RECOVERY -> {
                // Exit fast recovery on new ACK
                state.state = CongestionState.StateType.CONGESTION_AVOIDANCE
                // Deflates the window inflated on entry back to the halved threshold.
                state.cwnd = state.ssthresh
            }

            CongestionState.StateType.RTO -> {
                // Return to slow start after RTO
                state.state = CongestionState.StateType.SLOW_START
            }
        }
    }

    private fun handleDuplicateAck(state: CongestionState, peer: String) {
        state.duplicateAcks++

        // Fast retransmit: 3 duplicate ACKs
        if (state.duplicateAcks == 3 && state.state != CongestionState.StateType.FAST_RECOVERY) {
            // Enter fast recovery
            state.ssthresh = (state.cwnd / 2).coerceAtLeast(2f)
            state.cwnd = state.ssthresh + 3  // Inflate window with duplicate ACKs
            state.state = CongestionState.StateType.FAST_RECOVERY

            onCongestionEvent?.invoke(peer, CongestionEventType.FAST_RETRANSMIT)
            onCongestionEvent?.invoke(peer, CongestionEventType.WINDOW_DECREASE)
        }
    }

    /**
     * Called when a timeout occurs.
     */
    suspend fun onTimeout(peer: String?): Unit = mutex.withLock {
        if (peer == null) return@withLock
        val state = peerStates.getOrPut(peer) { createInitialState() }

        // Timeout: collapse the window and enter the RTO state
        state.ssthresh = (state.cwnd / 2).coerceAtLeast(2f)
        state.cwnd = 1f  // Reset to 1 MSS
        state.state = CongestionState.StateType.RTO
        state.duplicateAcks = 0
        // Of the shown handlers, only onTimeout stamps lastCongestionEvent, which isInCongestion
        // reads.
        state.lastCongestionEvent = System.currentTimeMillis()

        onCongestionEvent?.invoke(peer, CongestionEventType.TIMEOUT)
        onCongestionEvent?.invoke(peer, CongestionEventType.WINDOW_DECREASE)
    }

    /**
     * Check if we're currently experiencing congestion signals.
     */
    suspend fun isInCongestion(peer: String?): Boolean = mutex.withLock {
        // Unlike the other readers, this lookup never creates state for an unknown peer.
        val state = peerStates[peer] ?: return@withLock false
        val timeSinceEvent = System.currentTimeMillis() - state.lastCongestionEvent
        return@withLock timeSinceEvent < 1000  // Recent event within 1 second
    }

    suspend fun getState(peer: String?): CongestionState? = mutex.withLock {
        val state = peerStates[peer] ?: return@withLock null
        // Returns copy() instead of the live map entry, so callers cannot mutate state outside the
        // lock.
        return@withLock state.copy()
    }

    /**
     * Reset congestion state for a peer.
     */
    suspend fun resetState(peer: String?): CongestionState? = mutex.withLock {
        // Returns the removed state, or null if the peer was unknown. The next call for that peer
        // starts fresh.
        peerStates.remove(peer)
    }

    suspend fun clear(): Unit = mutex.withLock {
        peerStates.clear()
    }

    /**
     * Get congestion metrics for each peer.
     */
    suspend fun getMetrics(): Map<String, CongestionMetrics> = mutex.withLock {
        // Builds a new map of value snapshots taken under the lock.
        peerStates.mapValues { (_, state) ->
            CongestionMetrics(
                cwnd = state.cwnd,
                ssthresh = state.ssthresh,
                rtt = state.rtt,
                rto = state.rto,
                state = state.state,
                duplicateAcks = state.duplicateAcks
            )
        }
    }

    /**
     * cwnd and ssthresh come from the constructor, and rto starts at 200, raised to minRto when
     * that is higher.
     */
    private fun createInitialState(): CongestionState {
        return CongestionState(
            state = CongestionState.StateType.SLOW_START,
            cwnd = initialCwnd,
            ssthresh = initialSsthresh,
            rtt = 100L,
            rttvar = 50L,
            rto = 200L.coerceAtLeast(minRto)
        )
    }

    /**
     * Kinds passed to onCongestionEvent. A single transition can emit two of them in sequence.
     */
    enum class CongestionEventType {
        SLOW_START_EXIT,
        FAST_RETRANSMIT,
        TIMEOUT,
        WINDOW_INCREASE,
        WINDOW_DECREASE
    }
}
