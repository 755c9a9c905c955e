/*
 * Holds the UWB ranging settings; the defaults pass the init checks, so a no-argument UwbConfig()
 * is always valid, while any out-of-range value throws IllegalArgumentException on construction or
 * copy.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for UWB (Ultra-Wideband) transport.
 *
 * @property rangingIntervalMs Interval between ranging measurements in milliseconds
 * @property maxRangingDistanceM Maximum ranging distance in meters
 * @property channel UWB channel (5 or 9)
 * @property preambleCodeIndex Preamble code index (9-24)
 */
data class UwbConfig(
    val rangingIntervalMs: Long = DEFAULT_RANGING_INTERVAL_MS,
    val maxRangingDistanceM: Double = DEFAULT_MAX_RANGING_DISTANCE_M,
    val channel: Int = DEFAULT_CHANNEL,
    val preambleCodeIndex: Int = DEFAULT_PREAMBLE_CODE_INDEX
) {
    init {
        require(rangingIntervalMs > 0) { "rangingIntervalMs must be positive" }
        // Zero is rejected along with negative distances.
        require(maxRangingDistanceM > 0) { "maxRangingDistanceM must be positive" }
        // Only the two listed channels are accepted, so channel 7 throws even though it lies
        // between 5 and 9.
        require(channel == 5 || channel == 9) { "channel must be 5 or 9" }
        require(preambleCodeIndex in 9..24) { "preambleCodeIndex must be between 9 and 24" }
    }

    companion object {
        const val DEFAULT_RANGING_INTERVAL_MS = 1000L
        const val DEFAULT_MAX_RANGING_DISTANCE_M = 100.0
        const val DEFAULT_CHANNEL = 9
        const val DEFAULT_PREAMBLE_CODE_INDEX = 10
    }
}
