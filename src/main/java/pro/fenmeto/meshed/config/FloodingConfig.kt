/*
 * Holds the hop limit and message-cache bounds for flooded messages, validated when it is built.
 */
package pro.fenmeto.meshed.config

data class FloodingConfig(
    val ttl: Int = DEFAULT_TTL,
    val maxCachedMessages: Int = DEFAULT_MAX_CACHED_MESSAGES,
    val cacheTimeoutMs: Long = DEFAULT_CACHE_TIMEOUT_MS,
) {
    /**
     * Only positivity is checked, so ttl = 1 and a one-entry cache are both accepted.
     */
    init {
        require(ttl > 0) { "ttl must be positive" }
        require(maxCachedMessages > 0) { "maxCachedMessages must be positive" }
        require(cacheTimeoutMs > 0) { "cacheTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_TTL = 10
        const val DEFAULT_MAX_CACHED_MESSAGES = 1000
        const val DEFAULT_CACHE_TIMEOUT_MS = 60000L
    }
}
