/*
 * Holds fixed gossip settings, with the companion constants as defaults: the hop limit, the round
 * interval, and the size and lifetime of the seen-message cache. Each value is checked only for
 * sign, and no value is checked against another.
 */
package pro.fenmeto.meshed.config

/**
 * Configuration for Gossip router.
 *
 * @property ttl Time-to-live for messages in hops (default: 10)
 * @property gossipIntervalMs Interval between gossip rounds
 * @property maxCachedMessages Maximum messages to track for deduplication
 * @property cacheTimeoutMs How long to remember seen messages
 */
data class GossipConfig(
    val ttl: Int = DEFAULT_TTL,
    val gossipIntervalMs: Long = DEFAULT_GOSSIP_INTERVAL_MS,
    val maxCachedMessages: Int = DEFAULT_MAX_CACHED_MESSAGES,
    val cacheTimeoutMs: Long = DEFAULT_CACHE_TIMEOUT_MS
) {
    /**
     * Runs on every construction, including copy(). Any zero or negative value throws
     * IllegalArgumentException.
     */
    init {
        require(ttl > 0) { "ttl must be positive" }
        require(gossipIntervalMs > 0) { "gossipIntervalMs must be positive" }
        require(maxCachedMessages > 0) { "maxCachedMessages must be positive" }
        require(cacheTimeoutMs > 0) { "cacheTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_TTL = 10
        const val DEFAULT_GOSSIP_INTERVAL_MS = 5_000L
        const val DEFAULT_MAX_CACHED_MESSAGES = 1000
        /**
         * 60_000 ms is one minute, the length of twelve default 5_000 ms rounds.
         */
        const val DEFAULT_CACHE_TIMEOUT_MS = 60_000L
    }
}
