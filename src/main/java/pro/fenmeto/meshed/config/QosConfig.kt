/*
 * Holds immutable QoS routing limits with defaults from the companion constants, and construction
 * throws IllegalArgumentException when any limit lies outside its allowed range.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration parameters for QoS routing protocol.
 *
 * @property minBandwidthKbps Minimum required bandwidth in Kbps
 * @property maxLatencyMs Maximum allowed latency in milliseconds
 * @property maxLossPercent Maximum allowed packet loss percentage (0-100)
 * @property priorityLevels Number of priority levels to support (1-10)
 */
data class QosConfig(
    val minBandwidthKbps: Int = DEFAULT_MIN_BANDWIDTH_KBPS,
    val maxLatencyMs: Long = DEFAULT_MAX_LATENCY_MS,
    val maxLossPercent: Double = DEFAULT_MAX_LOSS_PERCENT,
    val priorityLevels: Int = DEFAULT_PRIORITY_LEVELS
) {
    init {
        require(minBandwidthKbps > 0) { "minBandwidthKbps must be positive" }
        require(maxLatencyMs > 0) { "maxLatencyMs must be positive" }
        // Both bounds are inclusive, so 0.0 forbids any loss and 100.0 allows all of it, while NaN
        // fails the check.
        require(maxLossPercent in 0.0..100.0) { "maxLossPercent must be between 0 and 100" }
        // The range is inclusive, so priorityLevels = 10 is accepted while 0 or 11 throws.
        require(priorityLevels in 1..10) { "priorityLevels must be between 1 and 10" }
    }

    companion object {
        const val DEFAULT_MIN_BANDWIDTH_KBPS = 100
        const val DEFAULT_MAX_LATENCY_MS = 100L
        const val DEFAULT_MAX_LOSS_PERCENT = 5.0
        const val DEFAULT_PRIORITY_LEVELS = 4
    }
}
