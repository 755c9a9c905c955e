/*
 * Holds the OLSR timing intervals and hold times as an immutable value, checked in init so that
 * any non-positive duration throws IllegalArgumentException on construction.
 */
package pro.fenmeto.meshed.config

/**
 * OLSR (Optimized Link State Routing) configuration.
 */
data class OlsrConfig(
    val helloIntervalMs: Long = DEFAULT_HELLO_INTERVAL_MS,
    val tcIntervalMs: Long = DEFAULT_TC_INTERVAL_MS,
    val neighborHoldTimeMs: Long = DEFAULT_NEIGHBOR_HOLD_TIME_MS,
    val topologyHoldTimeMs: Long = DEFAULT_TOPOLOGY_HOLD_TIME_MS
) {
    /**
     * Each duration is checked only for its sign, independently of the others; the defaults, for
     * example, pair a 2000 ms hello interval with a 6000 ms neighbor hold.
     */
    init {
        require(helloIntervalMs > 0) { "helloIntervalMs must be positive" }
        require(tcIntervalMs > 0) { "tcIntervalMs must be positive" }
        require(neighborHoldTimeMs > 0) { "neighborHoldTimeMs must be positive" }
        require(topologyHoldTimeMs > 0) { "topologyHoldTimeMs must be positive" }
    }

    companion object {
        const val DEFAULT_HELLO_INTERVAL_MS = 2000L
        const val DEFAULT_TC_INTERVAL_MS = 5000L
        const val DEFAULT_NEIGHBOR_HOLD_TIME_MS = 6000L
        const val DEFAULT_TOPOLOGY_HOLD_TIME_MS = 15_000L
    }
}
