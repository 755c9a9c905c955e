/*
 * Holds the MTU bounds and probe timings as an immutable value, and rejects any inconsistent
 * combination when it is constructed, so whoever holds one never sees an invalid one.
 */
package pro.fenmeto.meshed.config

/**
 * MTU (Maximum Transmission Unit) discovery configuration.
 */
data class MtuConfig(
    val defaultMtu: Int = DEFAULT_MTU,
    val minMtu: Int = DEFAULT_MIN_MTU,
    val maxMtu: Int = DEFAULT_MAX_MTU,
    val probeIntervalMs: Long = DEFAULT_PROBE_INTERVAL_MS,
    val probeTimeoutMs: Long = DEFAULT_PROBE_TIMEOUT_MS
) {
    init {
        // This check runs first, so the defaults pass as 23 ≤ 247 ≤ 512, but passing defaultMtu =
        // 600 alone throws IllegalArgumentException here.
        require(minMtu <= defaultMtu && defaultMtu <= maxMtu) { "defaultMtu must be between minMtu and maxMtu" }
        require(minMtu > 0) { "minMtu must be positive" }
        require(maxMtu >= minMtu) { "maxMtu must be >= minMtu" }
        require(probeIntervalMs > 0) { "probeIntervalMs must be positive" }
        require(probeTimeoutMs > 0) { "probeTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_MTU = 247
        const val DEFAULT_MIN_MTU = 23
        const val DEFAULT_MAX_MTU = 512
        const val DEFAULT_PROBE_INTERVAL_MS = 30_000L
        const val DEFAULT_PROBE_TIMEOUT_MS = 5_000L
    }
}
