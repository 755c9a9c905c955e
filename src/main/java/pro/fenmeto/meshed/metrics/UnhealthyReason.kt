package pro.fenmeto.meshed.metrics

/**
 * Reason why a path is unhealthy.
 */
enum class UnhealthyReason {
    /** Path timeout - too long since last successful use */
    TIMEOUT,

    /** High message drop rate */
    HIGH_DROP_RATE,

    /** High latency */
    HIGH_LATENCY,

    /** No reachable neighbors */
    NO_NEIGHBORS
}
