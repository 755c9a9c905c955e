/*
 * Records which recent OGM sequence numbers arrived from a neighbor, as a bounded queue of 1s and
 * 0s, and turns the share of 1s into a reception quality on the 0..255 TQ scale. addOgm fills any
 * gap since the previous sequence with 0s and then appends a 1, while addToWindow drops the oldest
 * entry once size is reached. An empty window reports full quality.
 */
package pro.fenmeto.meshed.routing.batmaniv

import kotlin.collections.ArrayDeque

/**
 * Sliding window for tracking OGM reception per neighbor
 *
 * Maintains a record of received/missed OGM sequence numbers to calculate
 * Reception Quality (RQ). Uses a 128-sequence sliding window by default.
 */
class BatmanSlidingWindow(private val size: Int = DEFAULT_WINDOW_SIZE) {

    /** Received OGMs: 1 = received, 0 = missed */
    private val window = ArrayDeque<Int>(size)

    /** Last sequence number received */
    private var lastSeq: UInt? = null

    /**
     * Add OGM sequence number to window
     *
     * Handles sequence number wraparound (U32 overflow) and fills gaps with
     * "missed" entries when sequence numbers are skipped.
     *
     * @param seqNum Sequence number from OGM
     */
    fun addOgm(seqNum: UInt) {
        lastSeq?.let { last ->
            // Calculate how many sequences were missed
            // Unsigned subtraction wraps, so a U32 overflow still yields a small positive gap
            val diff = (seqNum - last).toInt()

            // Missed sequences: diff - 1 (we received this one at least)
            val missed = if (diff > 0) diff - 1 else 0

            // Add 0 (missed) entries for missing sequences (avoid excessive gaps)
            // Limit gap size to prevent filling window with "misses" on restart
            val missedCapped = minOf(missed, size)
            repeat(missedCapped) {
                addToWindow(0)
            }
        }

        // Add 1 (received) for this sequence
        addToWindow(1)

        lastSeq = seqNum
    }

    /**
     * Calculate Reception Quality from window
     *
     * RQ = (received / total) × MAX_TQ
     * Where MAX_TQ = 255
     *
     * @return RQ value in range 0-255
     */
    fun calculateRQ(): Int {
        // A neighbor with no history counts as perfect rather than absent.
        if (window.isEmpty()) return MAX_TQ

        val received = window.count { it == 1 }
        val percentage = received.toDouble() / window.size
        // The result is truncated: 96 received out of 128 gives 0.75 × 255 = 191.25, returned as
        // 191.
        return (percentage * MAX_TQ).toInt()
    }

    /**
     * Clear window
     */
    fun clear() {
        window.clear()
        // Resetting lastSeq makes the next OGM start fresh, with no gap filling against the old
        // sequence.
        lastSeq = null
    }

    /**
     * Get current window size
     */
    fun getWindowSize(): Int = window.size

    /**
     * Add entry to window, maintaining size limit
     */
    private fun addToWindow(value: Int) {
        if (window.size >= size) {
            window.removeFirst()
        }
        window.addLast(value)
    }

    companion object {
        /** Default sliding window size */
        const val DEFAULT_WINDOW_SIZE = 128

        /** Maximum TQ value */
        const val MAX_TQ = 255
    }
}
