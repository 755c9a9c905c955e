/*
 * Accumulates per-path send outcomes so that reliability, latency and activity figures can be
 * derived from them. All changes go through the synchronized update method. It raises the attempt
 * count on every call, and on success only it also raises the latency sum, the min/max bounds and
 * the byte totals. The derived properties below are recomputed from those counters on every read.
 */
package pro.fenmeto.meshed.routing.multipath

/**
 * Quality metrics for a path to a destination.
 *
 * Tracks performance characteristics used for path quality scoring.
 */
class PathQualityMetrics {
    @Volatile var totalAttempts: Long = 0
    @Volatile var successfulAttempts: Long = 0
    @Volatile var totalLatencyMs: Long = 0
    @Volatile var consecutiveFailures: Int = 0
    @Volatile var lastSuccessTime: Long = 0
    @Volatile var lastFailureTime: Long = 0
    @Volatile var bytesSent: Long = 0
    @Volatile var bytesReceived: Long = 0
    /**
     * Starts at Long.MAX_VALUE so the first successful latency always replaces it; jitterMs
     * returns 0 until at least two successes are recorded, so this starting value is never
     * subtracted.
     */
    @Volatile var minLatencyMs: Long = Long.MAX_VALUE
    @Volatile var maxLatencyMs: Long = 0

    /**
     * Failed attempts count in the denominator, so 3 successes out of 4 attempts give 0.75; with
     * no attempts it is 0.0.
     */
    val successRate: Double
        get() = if (totalAttempts > 0) {
            successfulAttempts.toDouble() / totalAttempts.toDouble()
        } else {
            0.0
        }

    /**
     * Averages over successful attempts only, because failures add nothing to totalLatencyMs; for
     * example, 300 ms over 3 successes gives 100.0.
     */
    val averageLatencyMs: Double
        get() = if (successfulAttempts > 0) {
            totalLatencyMs.toDouble() / successfulAttempts.toDouble()
        } else {
            0.0
        }

    val jitterMs: Double
        get() {
            if (successfulAttempts <= 1) return 0.0
            // Simplified jitter: max - min
            return (maxLatencyMs - minLatencyMs).toDouble()
        }

    val throughput: Double
        get() {
            val elapsed = totalLatencyMs
            if (elapsed <= 0) return 0.0
            return (bytesSent + bytesReceived).toDouble() / elapsed * 1000
        }

    @Synchronized
    fun update(latencyMs: Long, success: Boolean, bytesSent: Long = 0, bytesReceived: Long = 0) {
        totalAttempts++

        if (success) {
            successfulAttempts++
            totalLatencyMs += latencyMs
            lastSuccessTime = System.currentTimeMillis()
            consecutiveFailures = 0

            if (latencyMs < minLatencyMs) {
                minLatencyMs = latencyMs
            }
            if (latencyMs > maxLatencyMs) {
                maxLatencyMs = latencyMs
            }

            this.bytesSent += bytesSent
            this.bytesReceived += bytesReceived
        } else {
            consecutiveFailures++
            lastFailureTime = System.currentTimeMillis()
        }
    }
}
