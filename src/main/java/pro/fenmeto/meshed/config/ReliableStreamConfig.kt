/*
 * Holds immutable reliable-stream parameters with companion defaults, and the init block throws
 * IllegalArgumentException for any out-of-range value, so every instance that exists, including
 * copies, satisfies these checks.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration parameters for reliable streaming.
 *
 * @property windowSize Size of the sliding window for flow control
 * @property maxRetransmissions Maximum number of retransmission attempts
 * @property retransmissionTimeoutMs Base timeout for retransmissions in milliseconds
 * @property maxRetransmissionTimeoutMs Maximum timeout for retransmissions
 * @property ackTimeoutMs Timeout for acknowledgment in milliseconds
 * @property congestionThreshold Threshold for congestion detection (0.0-1.0)
 */
data class ReliableStreamConfig(
    val windowSize: Int = DEFAULT_WINDOW_SIZE,
    val maxRetransmissions: Int = DEFAULT_MAX_RETRANSMISSIONS,
    val retransmissionTimeoutMs: Long = DEFAULT_RETRANSMISSION_TIMEOUT_MS,
    val maxRetransmissionTimeoutMs: Long = DEFAULT_MAX_RETRANSMISSION_TIMEOUT_MS,
    val ackTimeoutMs: Long = DEFAULT_ACK_TIMEOUT_MS,
    val congestionThreshold: Double = DEFAULT_CONGESTION_THRESHOLD
) {
    /**
     * The checks run in order, so the first failing one supplies the exception message.
     */
    init {
        require(windowSize > 0) { "windowSize must be positive" }
        require(maxRetransmissions > 0) { "maxRetransmissions must be positive" }
        require(retransmissionTimeoutMs > 0) { "retransmissionTimeoutMs must be positive" }
        // Equality is allowed, so the base and maximum timeouts may match; the defaults pass as
        // 1000 <= 10000, but raising only retransmissionTimeoutMs above 10000 fails unless the
        // maximum is raised too.
        require(maxRetransmissionTimeoutMs >= retransmissionTimeoutMs) {
            "maxRetransmissionTimeoutMs must be >= retransmissionTimeoutMs"
        }
        require(ackTimeoutMs > 0) { "ackTimeoutMs must be positive" }
        // The bounds are inclusive, so 0.0 and 1.0 are accepted, and the default 0.1 lies within
        // them.
        require(congestionThreshold in 0.0..1.0) { "congestionThreshold must be between 0.0 and 1.0" }
    }

    companion object {
        const val DEFAULT_WINDOW_SIZE = 16
        const val DEFAULT_MAX_RETRANSMISSIONS = 5
        const val DEFAULT_RETRANSMISSION_TIMEOUT_MS = 1000L
        const val DEFAULT_MAX_RETRANSMISSION_TIMEOUT_MS = 10000L
        const val DEFAULT_ACK_TIMEOUT_MS = 500L
        const val DEFAULT_CONGESTION_THRESHOLD = 0.1
    }
}
